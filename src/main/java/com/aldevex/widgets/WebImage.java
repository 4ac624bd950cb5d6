/*
 * Shows an image fetched from a URL through Picasso, with a loading placeholder, an error
 * drawable, optional rounded corners with a stroke, a scale transform and a corner badge. Styled
 * attributes set these in the constructor; loadUrl builds a Picasso request from them and loads
 * into the view, which is also the Callback that marks the load finished and stops the placeholder
 * animation. When an aspect ratio is set, onMeasure derives one side from the other and
 * setDrawableInternal swallows the next requestLayout through suppressNextLayout. The badge bitmap
 * is built on layout and drawn over the image in onDraw.
 */
package com.aldevex.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenIds;
import com.aldevex.DrawableIds;
import com.aldevex.FragmentWebViewClient;
import com.aldevex.transform.RoundedCornersTransform;
import com.aldevex.transform.ScaleTransform;
import com.aldevex.util.DrawableUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class WebImage extends AppCompatImageView implements Callback {

  /**
   * Receives the outcome of each Picasso load: onDownloaded gets the current imageUrl, onError
   * gets no argument.
   */
  public interface DownloadCallback {
    void onDownloaded(String url);

    void onError();
  }

  protected static final String LOG_TAG = WebImage.class.getSimpleName();

  /**
   * Maps the badgeOverlayShape attribute value by index: 0 is DOT, 1 is STAR.
   */
  private static final DrawableUtil.Shape BADGE_SHAPES[] = {
    DrawableUtil.Shape.DOT, DrawableUtil.Shape.STAR
  };

  protected String imageUrl;
  protected DrawableUtil.Alignment badgeOverlayLocation;
  protected DrawableUtil.Shape badgeOverlayShape = DrawableUtil.Shape.NONE;
  protected Drawable errorDrawable;
  protected Drawable loadingDrawable;

  private Bitmap badgeBitmap;
  private DownloadCallback downloadCallback;
  private boolean use16BitColor;
  private boolean roundedBorder;
  private float cornerRadius = -1;
  private float baseCornerRadius = -1;
  private int strokeWidth = -1;
  private int strokeColor = -1;
  private Transformation scaleTransform;
  private Transformation roundedTransform;
  private double imageAspectRatio;
  private ObjectAnimator loadingAnimation;

  /**
   * Starts true so applyTransformations works on drawables set before any URL load; loadUrl clears
   * it and both Picasso callbacks set it again.
   */
  boolean imageLoaded = true;
  boolean noPlaceholder;
  /**
   * Swallows exactly one requestLayout call, then resets itself.
   */
  boolean suppressNextLayout;

  public WebImage(Context context) {
    this(context, null);
  }

  public WebImage(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WebImage(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Default placeholder and error drawables are loaded first so the attribute values read below
    // can replace them.
    initDrawables(context);

    TypedArray a =
        context.obtainStyledAttributes(attrs, FragmentWebViewClient.WebImage, defStyleAttr, 0);

    imageAspectRatio = a.getFloat(FragmentWebViewClient.WebImage_imageAspectRatio, 0.0f);
    roundedBorder = a.getBoolean(FragmentWebViewClient.WebImage_hasRoundedBorder, false);
    use16BitColor = a.getBoolean(FragmentWebViewClient.WebImage_use16BitColor, false);
    cornerRadius = a.getDimensionPixelSize(FragmentWebViewClient.WebImage_cornerRadius, -1);
    strokeColor = a.getColor(FragmentWebViewClient.WebImage_strokeColor, -1);
    strokeWidth = a.getDimensionPixelSize(FragmentWebViewClient.WebImage_strokeWidth, -1);

    // A stroke colour given without a width falls back to the default stroke width dimension.
    if (strokeColor != -1 && strokeWidth == -1) {
      strokeWidth = getResources().getDimensionPixelSize(DimenIds.defaultStrokeWidth);
    }

    float scaleFactor = a.getFloat(FragmentWebViewClient.WebImage_imageScaleFactor, 1f);
    scaleTransform = new ScaleTransform(scaleFactor);

    // -1 means the attribute is absent; any other value indexes DrawableUtil.ALIGNMENTS.
    int locationValue = a.getInt(FragmentWebViewClient.WebImage_badgeOverlayLocation, -1);
    if (locationValue >= 0) {
      setBadgeOverlayLocation(DrawableUtil.ALIGNMENTS[locationValue]);
    }

    int shapeValue = a.getInt(FragmentWebViewClient.WebImage_badgeOverlayShape, -1);
    if (shapeValue >= 0) {
      setBadgeOverlayShape(BADGE_SHAPES[shapeValue]);
    }

    Drawable loadingDrawable = a.getDrawable(FragmentWebViewClient.WebImage_loadingDrawable);
    if (loadingDrawable != null) {
      this.loadingDrawable = loadingDrawable;
    }

    Drawable errorDrawable = a.getDrawable(FragmentWebViewClient.WebImage_errorDrawable);
    if (errorDrawable != null) {
      this.errorDrawable = errorDrawable;
    }

    // The raw radius is kept so setHasRoundedBorder(false) can restore it after a rounded border
    // has replaced it with 999999.
    baseCornerRadius = cornerRadius;
    cornerRadius = roundedBorder ? 999999 : cornerRadius;
    roundedTransform = new RoundedCornersTransform(cornerRadius, strokeWidth, strokeColor);
    a.recycle();
  }

  @Override
  public void requestLayout() {
    // Drops a single layout pass when a drawable change can't alter the measured size or a
    // placeholder load starts; the call after that goes through.
    if (suppressNextLayout) {
      suppressNextLayout = false;
    } else {
      super.requestLayout();
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The badge bitmap is made lazily on the first layout that has a badge configured; it isn't
    // rebuilt when the size or shape changes later.
    if (shouldDrawBadge() && badgeBitmap == null) {
      updateBadgeBitmap();
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The image is drawn first so the badge lands on top of it.
    super.onDraw(canvas);
    if (shouldDrawBadge() && badgeBitmap != null) {
      // Badge positions use the view width on the x axis and the view height on the y axis. For a
      // 200x100 view and a 40px badge, TOP_RIGHT draws at x=160 and BOTTOM_* at y=60.
      switch (badgeOverlayLocation) {
        case TOP_LEFT:
          canvas.drawBitmap(badgeBitmap, 0, 0, null);
          break;
        case TOP_RIGHT:
          canvas.drawBitmap(badgeBitmap, getWidth() - badgeBitmap.getWidth(), 0, null);
          break;
        case BOTTOM_RIGHT:
          canvas.drawBitmap(
              badgeBitmap,
              getWidth() - badgeBitmap.getWidth(),
              getHeight() - badgeBitmap.getHeight(),
              null);
          break;
        case BOTTOM_LEFT:
          canvas.drawBitmap(badgeBitmap, 0, getHeight() - badgeBitmap.getHeight(), null);
          break;
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final double aspectRatio;
    Drawable drawable = getDrawable();
    // A fixed ratio wins; with ratio 0 it comes from the drawable's intrinsic size, floored by the
    // suggested minimum size. Example: a 400x200 drawable gives ratio 2.
    if (imageAspectRatio == 0 && drawable != null) {
      int width = Math.max(drawable.getIntrinsicWidth(), getSuggestedMinimumWidth());
      int height = Math.max(drawable.getIntrinsicHeight(), getSuggestedMinimumHeight());
      aspectRatio = height > 0 ? (double) width / height : 0;
    } else {
      aspectRatio = imageAspectRatio;
    }

    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    final int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), getMaxWidth());
    final int height = Math.min(MeasureSpec.getSize(heightMeasureSpec), getMaxHeight());
    // Masking the mode bits off -1 gives the largest size a spec can carry; a size equal to it
    // counts as unbounded.
    final int unspecified = MeasureSpec.getSize(-1);
    // Width drives height only when the width is bounded and the height isn't exact; adjustHeight
    // is the mirror case.
    final boolean adjustWidth =
        widthMode != MeasureSpec.UNSPECIFIED
            && width != unspecified
            && heightMode != MeasureSpec.EXACTLY;
    final boolean adjustHeight =
        heightMode != MeasureSpec.UNSPECIFIED
            && height != unspecified
            && widthMode != MeasureSpec.EXACTLY;
    if (aspectRatio > 0 && (adjustWidth || adjustHeight)) {
      final int measuredWidth;
      final int measuredHeight;
      // When both sides could adjust, width wins and the other side is truncated. Example: ratio 2
      // and a 300 px width measure 300x150.
      if (adjustWidth) {
        measuredWidth = width;
        measuredHeight = (int) (measuredWidth / aspectRatio);
      } else {
        measuredHeight = height;
        measuredWidth = (int) (measuredHeight * aspectRatio);
      }

      setMeasuredDimension(measuredWidth, measuredHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * @param context the calling context
   * @param url the url of the image
   */
  public static void preload(Context context, String url) {
    // Fetches into Picasso's cache without a target; a null context does nothing.
    if (context != null) {
      Picasso.with(context).load(Uri.parse(url)).fetch();
    }
  }

  /** Drops the cached image of the url, so the next load fetches it again. */
  public static void invalidate(Context context, String url) {
    // A null context does nothing.
    if (context != null) {
      Picasso.with(context).invalidate(url);
    }
  }

  public DrawableUtil.Alignment getBadgeOverlayLocation() {
    return badgeOverlayLocation;
  }

  public void setBadgeOverlayLocation(DrawableUtil.Alignment alignment) {
    badgeOverlayLocation = alignment;
  }

  public void setBadgeOverlayShape(DrawableUtil.Shape shape) {
    badgeOverlayShape = shape;
  }

  public void setDownloadListener(DownloadCallback downloadCallback) {
    this.downloadCallback = downloadCallback;
  }

  public void setErrorDrawable(Drawable drawable) {
    errorDrawable = drawable;
  }

  public void setHasRoundedBorder(boolean hasRoundedBorder) {
    // Rebuilds the rounded transform at once; only later loads or applyTransformations calls use
    // it.
    roundedBorder = hasRoundedBorder;
    cornerRadius = roundedBorder ? 999999 : baseCornerRadius;
    roundedTransform = new RoundedCornersTransform(cornerRadius, strokeWidth, strokeColor);
  }

  public void setImageAspectRatio(double imageAspectRatio) {
    this.imageAspectRatio = imageAspectRatio;
  }

  public double getImageAspectRatio() {
    return imageAspectRatio;
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    setDrawableInternal(drawable, false);
  }

  public void setImageScaleFactor(float scaleFactor) {
    // Used only by loads or applyTransformations calls made after this.
    scaleTransform = new ScaleTransform(scaleFactor);
  }

  public void setImageUrl(String url) {
    // Stores the URL without loading it, so a following loadIfChanged with the same URL skips the
    // load while reload fetches it.
    imageUrl = url;
  }

  public void setLoadingDrawable(Drawable drawable) {
    loadingDrawable = drawable;
  }

  public void setStrokeBorderWidth(int width) {
    // Keeps the current radius and colour and swaps only the width in a new transform.
    strokeWidth = width;
    roundedTransform = new RoundedCornersTransform(cornerRadius, strokeWidth, strokeColor);
  }

  public void setUse16BitColor(boolean use16Bit) {
    // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel; it affects later loads
    // only.
    use16BitColor = use16Bit;
  }

  /**
   * Despite its name, animateLoading true means "no placeholder". The loading drawable's level is
   * cycled 0..10000 every 500 ms until the load ends, only when a placeholder is used.
   */
  protected void loadUrl(String url, boolean animateLoading) {
    // Any animation from an earlier load or showLoadingAnimation is cancelled before a new one may
    // start.
    stopLoadingAnimation();
    // An empty or null URL shows the error drawable without calling Picasso and leaves imageUrl
    // unchanged; the transforms apply only if no earlier load is still pending, since
    // applyTransformations checks imageLoaded.
    if (!TextUtils.isEmpty(url)) {
      if (!animateLoading && loadingDrawable != null) {
        // Makes the next requestLayout call a no-op while the placeholder load starts.
        suppressNextLayout = true;
        // 0 to 10000 is the full range of Drawable levels, so each 500 ms cycle sweeps every level
        // once.
        ObjectAnimator animation = ObjectAnimator.ofInt(loadingDrawable, "level", 0, 10000);
        animation.setDuration(500);
        animation.setRepeatCount(ObjectAnimator.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        loadingAnimation = animation;
      }
      // Set before the request so loadIfChanged and onSuccess see the new URL.
      imageUrl = url;
      imageLoaded = false;
      noPlaceholder = animateLoading;

      // Picasso applies transformations in list order, so corners are rounded before scaling.
      List<Transformation> transforms = new ArrayList<>();
      transforms.add(roundedTransform);
      transforms.add(scaleTransform);

      RequestCreator rb =
          Picasso.with(getContext())
              .load(imageUrl);

      if (use16BitColor) {
        rb.config(Bitmap.Config.RGB_565);
      }

      // A no-placeholder load also skips Picasso's fade, so the current drawable stays until the
      // new image replaces it.
      if (animateLoading) {
        rb.noFade().noPlaceholder();
      } else {
        rb.placeholder(loadingDrawable);
      }

      // Other scale types get fit() with neither centerCrop nor centerInside.
      ImageView.ScaleType scaleType = getScaleType();
      switch (scaleType) {
        case CENTER_CROP:
          rb.centerCrop();
          break;
        case FIT_CENTER:
        case FIT_END:
        case FIT_START:
          rb.centerInside();
          break;
      }

      // fit() defers the request until the view has a measured size and resizes to it; the view is
      // both the target and the Callback.
      rb
          .error(errorDrawable)
          .fit()
          .transform(transforms)
          .into(this, this);
    } else {
      setDrawableInternal(getErrorDrawable(), true);
    }
  }

  /**
   * @param url The url of the image to load. This function will only start loading the image if it
   *     is different than the one that's currently loaded.
   * @param noPlaceholder Whether this image load should occur without the loading drawable.
   */
  public void loadIfChanged(String url, boolean noPlaceholder) {
    // A null URL is ignored here, whereas loadUrl would show the error drawable.
    if (url != null && !url.equals(this.imageUrl)) {
      loadUrl(url, noPlaceholder);
    }
  }

  /**
   * Reload the image at the previously assigned URL.
   */
  public void reload() {
    if (imageUrl != null) {
      // load passes false, so a reload takes the placeholder path.
      load(imageUrl);
    }
  }

  /**
   * Load an image at the specified URL
   *
   * @param url the url of the image to load
   */
  public void load(String url) {
    loadUrl(url, false);
  }

  /**
   * In this class only the empty-URL path passes true; setImageDrawable passes false, which keeps
   * applyTransformations from transforming its own result again.
   */
  public void setDrawableInternal(Drawable drawable, boolean suppressClearAnim) {
    // With a fixed aspect ratio onMeasure ignores the drawable, so the layout request from the new
    // drawable can be skipped.
    if (imageAspectRatio > 0) {
      suppressNextLayout = true;
    }
    super.setImageDrawable(drawable);
    if (suppressClearAnim) {
      applyTransformations();
    }
  }

  public Drawable getErrorDrawable() {
    return errorDrawable;
  }

  public Drawable getLoadingDrawable() {
    return loadingDrawable;
  }

  public void applyTransformations() {
    Drawable drawable = getDrawable();
    // Runs only when no load is pending and the drawable has a positive intrinsic size, so a
    // drawable reporting -1 is left alone.
    if (imageLoaded && drawable != null) {
      if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
        Bitmap bitmap = DrawableUtil.drawableToBitmap(drawable);
        if(scaleTransform != null) {
          bitmap = scaleTransform.transform(bitmap);
        }
        if(roundedTransform != null) {
          bitmap = roundedTransform.transform(bitmap);
        }
        // Goes through setImageDrawable, which passes false and so doesn't transform again.
        setImageDrawable(new BitmapDrawable(getResources(), bitmap));
      }
    }
  }


  public String getImageUrl() {
    return imageUrl;
  }

  private void initDrawables(Context context) {
    loadingDrawable = ContextCompat.getDrawable(context, DrawableIds.loadingPlaceholder);
    errorDrawable = ContextCompat.getDrawable(context, DrawableIds.errorPlaceholder);

    if (imageUrl != null) {
      load(imageUrl);
    }
  }

  private boolean shouldDrawBadge() {
    // A null shape counts as no badge, like NONE.
    return badgeOverlayShape != null
        && badgeOverlayShape != DrawableUtil.Shape.NONE
        && badgeOverlayLocation != null;
  }

  private void updateBadgeBitmap() {
    if (shouldDrawBadge()) {
      // The badge bitmap is sized to the larger measured side.
      int width = (int) Math.max(getMeasuredWidth(), getMeasuredHeight());
      // Zero before the first measure, so no bitmap is made and the next layout tries again.
      if (width > 0) {
        int color = ContextCompat.getColor(getContext(), ColorRes.badgeColor);
        badgeBitmap = DrawableUtil.createShapeBitmap(width, badgeOverlayShape, color);
      }
    }
  }

  public void showLoadingAnimation() {
    // Shows the loading drawable and animates it without any URL load; it runs until the next
    // loadUrl, onSuccess, onError or detach.
    setImageDrawable(loadingDrawable);

    // The old animation is cancelled before this one replaces it, so at most one runs.
    stopLoadingAnimation();
    ObjectAnimator animation = ObjectAnimator.ofInt(loadingDrawable, "level", 0, 10000);
    animation.setDuration(500);
    animation.setRepeatCount(ObjectAnimator.INFINITE);
    animation.setInterpolator(new LinearInterpolator());
    animation.start();
    loadingAnimation = animation;
  }

  private void stopLoadingAnimation() {
    if (loadingAnimation != null) {
      loadingAnimation.cancel();
      loadingAnimation = null;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Detach cancels without clearing the field, so a pending animation restarts from level 0 when
    // the view is attached again.
    if (loadingAnimation != null) {
      loadingAnimation.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (loadingAnimation != null) {
      loadingAnimation.cancel();
    }
  }

  @Override
  public void onSuccess() {
    // Both outcomes mark the load finished, letting applyTransformations run again, and stop the
    // placeholder animation.
    this.imageLoaded = true;
    stopLoadingAnimation();

    if (downloadCallback != null) {
      downloadCallback.onDownloaded(imageUrl);
    }
  }

  @Override
  public void onError() {
    this.imageLoaded = true;
    stopLoadingAnimation();

    if (downloadCallback != null) {
      downloadCallback.onError();
    }
  }
}
