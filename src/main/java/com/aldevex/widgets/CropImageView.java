package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

/**
 * Zoomable image view that always uses CENTER_CROP, draws a dashed white circle over the image,
 * and can sweep a clockwise pie that reveals progress. getCroppedBitmap renders the view as a
 * square bitmap.
 */
public class CropImageView extends ZoomImageView {

	private static final String CROP_IMAGE_TAG = CropImageView.class.getSimpleName();

	/**
	 * Persists only progressEnabled and progress. The read order must match the write order: one
	 * byte, then one double.
	 */
	protected static class SavedState extends View.BaseSavedState {

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		boolean progressEnabled;
		double progress;

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeByte((byte) (progressEnabled ? 1 : 0));
			parcel.writeDouble(progress);
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// The flag is written as 1 or 0, so only 1 reads back as true.
			progressEnabled = in.readByte() == 1;
			progress = in.readDouble();
		}
	}

	private Paint borderPaint;
	private Paint overlayPaint;
	private Path arcPath;
	private Path clipPath;

	private RectF arcBounds;
	private RectF cropRect;

	private double animatedProgress;
	private double progress;
	private boolean generatingBitmap;
	private boolean progressComplete;
	private boolean progressEnabled;

	public CropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestures(context);
	}

	/**
	 * Sets up the rectangles used for clipping and for the progress arc, and restarts the animated progress
	 */
	private void initCropRects() {
		cropRect.set(0, 0, getWidth(), getHeight());
		// A square with the larger view side times √2, centred on the view, so the swept pie also
		// covers the view's corners. For example, a 600x400 view gives 848, offsets 124 and 224,
		// and bounds (-124, -224, 724, 624), centred at (300, 200).
		int largerDimension = (int) (Math.max(getWidth(), getHeight()) * Math.sqrt(2));
		int leftOffset = (largerDimension - getWidth()) / 2;
		int topOffset = (largerDimension - getHeight()) / 2;
		arcBounds.set(-leftOffset, -topOffset, largerDimension - leftOffset, largerDimension - topOffset);
		animatedProgress = 0;
	}

	/**
	 * Resets the progress to 0 and clears the clip and arc paths
	 */
	private void resetProgress() {
		progress = animatedProgress = 0;
		clipPath.reset();
		arcPath.reset();
	}

	@Override
	protected float getMaxScale() {
		// Limits zoom so the shorter intrinsic side, divided by the scale, stays at least 100 px.
		// For example, 2000x1500 gives 15. Without a drawable the limit is 1.
		if (getDrawable() != null) {
			float w = getDrawable().getIntrinsicWidth();
			float h = getDrawable().getIntrinsicHeight();
			if (h > w) {
				return w / 100f;
			} else {
				return h / 100f;
			}
		}
		return 1f;
	}

	/**
	 * Get the cropped square bitmap from the current drawable, taking current zoom and translate into account.
	 *
	 * @return The source bitmap cropped to the current view
	 */
	public Bitmap getCroppedBitmap() {
		// Makes onDraw skip the border and overlay while draw(c) renders. Requires a drawable; a
		// null drawable fails on the next line.
		setGeneratingBitmap(true);
		float w = getDrawable().getIntrinsicWidth();
		float height = getDrawable().getIntrinsicHeight();

		float zm = getScaleFactor();
		// The number of source pixels the shorter side covers at the current zoom. For example,
		// 3000x2000 at zoom 2 gives 1000.
		int croppedSize = (int) (height / zm);
		if (height > w) {
			croppedSize = (int) (w / zm);
		}

		// cap the output size at 1000 pixels
		croppedSize = croppedSize > 1000 ? 1000 : croppedSize;

		// The canvas is width by width, so a view taller than it is wide is captured only down to
		// that height.
		int outputSize = getWidth();

		Bitmap canvasBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(canvasBitmap);
		draw(c);
		setGeneratingBitmap(false);
		// false turns off bilinear filtering during scaling.
		Bitmap cropped = Bitmap.createScaledBitmap(canvasBitmap, croppedSize, croppedSize, false);
		Timber.d("Output size: " + croppedSize + ", " + croppedSize);
		return cropped;
	}

	@Override
	protected void initGestures(Context context) {
		super.initGestures(context);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		arcBounds = new RectF();
		cropRect = new RectF();
		arcPath = new Path();
		clipPath = new Path();
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		// A 12 px stroke is centred on the circle, so onDraw uses a radius of cx - 6 to keep it
		// inside the view.
		borderPaint.setStrokeWidth(12f);
		borderPaint.setPathEffect(new DashPathEffect(new float[]{12f, 12f}, 0));
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setColor(Color.WHITE);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();
		int cx = w / 2;
		int cy = h / 2;
		float r = cx - 6;

		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable != null) {
			if (generatingBitmap) {
				// don't draw anything else if we're currently saving the bitmap, otherwise it's glitchy
				return;
			}
			canvas.drawCircle(cx, cy, r, borderPaint);
			// The overlay is drawn only while progress is enabled, marked complete, or still
			// catching up.
			if ((!progressComplete) && (!progressEnabled) && (animatedProgress >= progress)) {
				// nothing to animate: skip the dim overlay and the clip path
				return;
			}
			// Converts a percentage to degrees: 50 gives 180°.
			float arcLength = (float) (animatedProgress * 360.0) / 100f;

			// Dims the whole view with black at 100/255 alpha.
			canvas.drawARGB(100, 0, 0, 0);
			arcPath.reset();
			arcPath.moveTo(arcBounds.centerX(), arcBounds.centerY());
			// 270° is the 12 o'clock position, and the sweep runs clockwise.
			arcPath.addArc(arcBounds, 270f, arcLength);
			arcPath.lineTo(arcBounds.centerX(), arcBounds.centerY());
			canvas.drawPath(arcPath, overlayPaint);
			clipPath.reset();
			clipPath.moveTo(cropRect.centerX(), cropRect.centerY());
			clipPath.addArc(cropRect, 270f, arcLength);
			clipPath.lineTo(cropRect.centerX(), cropRect.centerY());
			// The image is redrawn only inside the same-angle pie on the view's inscribed oval,
			// over the white sector.
			canvas.clipPath(clipPath);
			canvas.drawBitmap(drawable.getBitmap(), getCurrentMatrix(), null);
			// Each frame advances 1.2 points, so 0 to 100 takes about 84 frames.
			if ((animatedProgress < 100) && animatedProgress < progress) {
				invalidate();
				animatedProgress += 1.2;
			}
			if ((!progressEnabled) && (animatedProgress >= progress)) {
				// this is to make it so we can loop and not have to worry about resetting the progress
				resetProgress();
			}
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// recompute the crop rects for the new size while progress is enabled
		if (progressEnabled) {
			double currentAnimatedProgress = animatedProgress;
			initCropRects();
			animatedProgress = currentAnimatedProgress;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		progressEnabled = savedState.progressEnabled;
		progress = savedState.progress;
		// Starts the animation already caught up, so restoring does not replay the sweep from 0.
		animatedProgress = savedState.progress;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.progressEnabled = progressEnabled;
		ss.progress = progress;
		return ss;
	}

	protected void setGeneratingBitmap(boolean generating) {
		generatingBitmap = generating;
		invalidate();
	}

	public void setProgress(double progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * Marks the progress as complete, so the overlay keeps being drawn even when progress is not enabled.
	 * This also sets the image matrix to the current matrix, or back to the original matrix when cleared.
	 *
	 * @param progressComplete whether progress is complete
	 */
	public void setProgressComplete(boolean progressComplete) {
		this.progressComplete = progressComplete;
		setImageMatrix(progressComplete ? getCurrentMatrix() : getOriginalMatrix());
	}

	public void setProgressEnabled(boolean progressEnabled) {
		this.progressEnabled = progressEnabled;
		if (progressEnabled) {
			// Before the first layout this uses a size of 0. onLayout recomputes the rects
			// afterwards.
			initCropRects();
		} else {
			resetProgress();
			invalidate();
		}
	}

	@Override
	public void setScaleType(ImageView.ScaleType scaleType) {
		if (scaleType != ImageView.ScaleType.CENTER_CROP) {
			Timber.w("CropImageView requires a 1:1 aspect ratio so scale type of CENTER_CROP must be used. It will be set automatically if not specified in the XML attributes.");
		}
		// Whatever is passed, CENTER_CROP is applied. This also runs during construction through
		// initGestures.
		super.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
}
