/*
 * Adds pinch zoom, drag panning and a double-tap reset to a web image, all fed from one touch
 * handler that passes every event to a scale detector and a gesture detector. Their callbacks
 * share the scale field through setZoom, and isZoomed lets an enclosing pager hold off while an
 * image is zoomed. A confirmed single tap is tested against the drawn picture's rectangle to
 * report taps beside it.
 */
package com.aldevex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A web image that zooms with a pinch (up to 4x), pans while zoomed and resets on a double tap. A
 * tap beside the picture is reported as an outside touch.
 */
public class TouchImageView extends WebImage {

	public interface OnOutsideImageListener {
		void onOutsideImage();
	}

	private static final float MAX_SCALE = 4f;

	private OnOutsideImageListener outsideListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float scale = 1f;

	public TouchImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The detector's factor is relative to the previous step, so it multiplies the
				// current scale; at scale 3 a factor of 1.5 asks for 4.5, which setZoom clamps to
				// 4.
				setZoom(scale * detector.getScaleFactor());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!isZoomed()) {
					return false;
				}
				// The view scales about its centre, so at scale s it overhangs each side by
				// width*(s-1)/2; a 400-pixel-wide view at scale 2 may move at most 200 pixels
				// either way. dx arrives in the view's scaled coordinates, so it is multiplied by
				// scale to follow the finger on screen.
				float maxX = getWidth() * (scale - 1) / 2, maxY = getHeight() * (scale - 1) / 2;
				setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() - dx * scale)));
				setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() - dy * scale)));
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setZoom(1f);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (outsideListener != null && !imageBounds().contains(e.getX(), e.getY())) {
					outsideListener.onOutsideImage();
				}
				return true;
			}
		});
	}

	public void setOnOutsideImageListener(OnOutsideImageListener listener) {
		outsideListener = listener;
	}

	public boolean isZoomed() {
		return scale > 1f;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the whole gesture coming to this view, so both detectors see the
		// later moves and taps.
		return true;
	}

	private void setZoom(float zoom) {
		scale = Math.max(1f, Math.min(MAX_SCALE, zoom));
		setScaleX(scale);
		setScaleY(scale);
		if (!isZoomed()) {
			setTranslationX(0);
			setTranslationY(0);
		}
	}

	/** Where the picture is drawn inside the view. */
	private RectF imageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			// An empty rectangle contains no point, so with no drawable every confirmed tap counts
			// as outside.
			return new RectF();
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getImageMatrix().mapRect(bounds);
		bounds.offset(getPaddingLeft(), getPaddingTop());
		return bounds;
	}
}
