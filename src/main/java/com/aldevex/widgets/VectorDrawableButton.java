/*
 * Reads four compound-drawable attributes from a layout and attaches them to the button once, from
 * the only constructor. On SDK 21 and above the typed array resolves each drawable directly; below
 * that the code reads resource ids and inflates each through AppCompatResources, which can load
 * vector drawables on those versions. In a right-to-left layout the left and right attributes swap
 * sides, so they act as start and end.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.aldevex.FragmentWebViewClient;

/**
 * This class enables vector drawables as compound drawables in
 * {@link androidx.appcompat.widget.AppCompatButton} on pre-lollipop (SDK versions under 21)
 */
public class VectorDrawableButton extends AppCompatButton {
  public VectorDrawableButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(context, attrs);
  }

  /**
   * With null attributes nothing is read and no compound drawables are set.
   */
  private void initFromAttributes(Context context, AttributeSet attrs) {
    if (attrs == null) {
      return;
    }

    TypedArray a =
        getContext().obtainStyledAttributes(attrs, FragmentWebViewClient.VectorDrawableButton);

    final Drawable leftDrawable;
    final Drawable rightDrawable;
    final Drawable topDrawable;
    final Drawable bottomDrawable;
    if (Build.VERSION.SDK_INT >= 21) {
      leftDrawable = a.getDrawable(FragmentWebViewClient.VectorDrawableButton_drawableLeft);
      rightDrawable = a.getDrawable(FragmentWebViewClient.VectorDrawableButton_drawableRight);
      topDrawable = a.getDrawable(FragmentWebViewClient.VectorDrawableButton_drawableTop);
      bottomDrawable = a.getDrawable(FragmentWebViewClient.VectorDrawableButton_drawableBottom);
    } else {
      // A missing attribute returns the default -1, which fails the id test and leaves that side
      // null.
      int leftDrawableId =
          a.getResourceId(FragmentWebViewClient.VectorDrawableButton_drawableLeft, -1);
      leftDrawable =
          leftDrawableId > 1 ? AppCompatResources.getDrawable(context, leftDrawableId) : null;

      int rightDrawableId =
          a.getResourceId(FragmentWebViewClient.VectorDrawableButton_drawableRight, -1);
      rightDrawable =
          rightDrawableId > 1 ? AppCompatResources.getDrawable(context, rightDrawableId) : null;

      int topDrawableId =
          a.getResourceId(FragmentWebViewClient.VectorDrawableButton_drawableTop, -1);
      topDrawable =
          topDrawableId > 1 ? AppCompatResources.getDrawable(context, topDrawableId) : null;

      int bottomDrawableId =
          a.getResourceId(FragmentWebViewClient.VectorDrawableButton_drawableBottom, -1);
      bottomDrawable =
          bottomDrawableId > 1 ? AppCompatResources.getDrawable(context, bottomDrawableId) : null;
    }

    // Direction is read once, here; the drawables are set as absolute left and right, so a later
    // direction change does not swap them again.
    int layoutDirection = ViewCompat.getLayoutDirection(this);
    boolean isRtl = layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL;
    setCompoundDrawablesWithIntrinsicBounds(
        isRtl ? rightDrawable : leftDrawable,
        topDrawable,
        isRtl ? leftDrawable : rightDrawable,
        bottomDrawable);

    // Recycled only after all four reads, since a typed array can't be read once it is returned to
    // the pool.
    a.recycle();
  }
}
