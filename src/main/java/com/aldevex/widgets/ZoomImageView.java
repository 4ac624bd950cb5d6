/*
 * Lets the user drag to pan, pinch to zoom and double-tap to zoom in on an image, drawing the
 * bitmap with currentMatrix instead of the ImageView's own drawing. originalMatrix holds the image
 * matrix from the last changed layout or new image and defines scale 1; gestures change
 * currentMatrix directly, and on release the view animates the scale back into the range 1 to
 * maxScale or, after a pan within range, slides the image to close gaps at its edges. Animations
 * run through setImageMatrix, which copies each frame into currentMatrix, and a new touch cancels
 * a running animation.
 */
package com.aldevex.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import timber.log.Timber;

/** A super simple implementation. Pan/Zoom only */
public class ZoomImageView extends AppCompatImageView {
  private final static String LOG_TAG = ZoomImageView.class.getSimpleName();

  /**
   * Upper limit of getScaleFactor; 5 means five times the original scale.
   */
  private float maxScale = 5f;

  /**
   * currentMatrix is what onDraw uses; originalMatrix is scale 1 and the target of animateToFill.
   */
  final Matrix currentMatrix = new Matrix();
  final Matrix originalMatrix = new Matrix();

  /**
   * Last gesture focus in view pixels, also the pivot animateShrink scales around.
   */
  float focusX = 0;
  float focusY = 0;

  /**
   * Set by a scroll and cleared on the following ACTION_UP, when the bounds are settled.
   */
  boolean isPanning;

  private ScaleGestureDetector scaleDetector;
  private GestureDetector gestureDetector;

  private ObjectAnimator zoomAnimator;

  public ZoomImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initGestures(context);
  }

  private void animateToFill() {
    Timber.d("fillAnimation()");
    animateMatrix(currentMatrix, originalMatrix);
  }

  /**
   * Copies all nine values on each call; an index outside 0 to 8 yields 0.
   */
  private static float getMatrixValue(Matrix matrix, int index) {
    float[] m = new float[9];
    matrix.getValues(m);

    if (index >= 0 && index < m.length) {
      return m[index];
    } else {
      return 0;
    }
  }

  /**
   * Needs a drawable. Example: a 1000 px scaled image in a 500 px view: tx 50 gives -50; tx -600
   * gives right -1100, below -1000, so 100 moves the right edge back to the view edge.
   */
  private float getDeltaX() {
    float tx = getMatrixValue(currentMatrix, Matrix.MTRANS_X);
    float width = getMatrixValue(currentMatrix, Matrix.MSCALE_X) * (getDrawable().getIntrinsicWidth());
    // View width
    float right = tx - getWidth();

    if (tx > 0)
      return -tx;
    if (right < -width)
      return -(width + right);

    return 0;
  }

  /**
   * Same rule as getDeltaX, on the vertical axis.
   */
  private float getDeltaY() {
    float ty = getMatrixValue(currentMatrix, Matrix.MTRANS_Y);
    float height = getMatrixValue(currentMatrix, Matrix.MSCALE_X) * (getDrawable().getIntrinsicHeight());
    // View height
    float bottom = ty - getHeight();

    float dy = 0;

    if (ty > 0)
      dy = -ty;
    else if (bottom < -height)
      dy = -(height + bottom);

    Timber.d("Scale height: " + height + " " + (float) getHeight() + " " + bottom);
    Timber.d("dy = " + dy);

    return dy;
  }

  private void resetMatrices() {
    // The superclass constructor can set an image from attributes before this class's field
    // initialisers run, when both matrices are still null.
    if (originalMatrix != null) {
      currentMatrix.set(getImageMatrix());
      originalMatrix.set(currentMatrix);
      focusX = focusY = 0;
      zoomAnimator = null;
      // getMaxScale may be overridden, so the limit is re-read for each new image.
      maxScale = getMaxScale();
    }
  }

  private void animateShrink() {
    Timber.d("shrinkAnimation()");
    float fillRatio = getMatrixValue(originalMatrix, Matrix.MSCALE_X);
    float curScale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
    float maxRatio = fillRatio * maxScale;
    // Scales about the last focus to exactly fillRatio times maxScale. Example: fill 0.5, max 5,
    // current 3 give target 2.5 and factor 2.5/3.
    float scaleFactor = maxRatio / curScale;

    Matrix startMatrix = new Matrix();
    startMatrix.set(currentMatrix);
    startMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);

    animateMatrix(currentMatrix, startMatrix);
  }

  /**
   * The animator drives setImageMatrix, which keeps currentMatrix in step. When it ends without
   * being cancelled, the scale limits are checked again, which can start another animation.
   */
  private void animateMatrix(Matrix startMatrix, Matrix endMatrix) {
    // The "imageMatrix" property makes each frame call setImageMatrix with a matrix from
    // MatrixEvaluator.
    zoomAnimator = ObjectAnimator.ofObject(this, "imageMatrix", new MatrixEvaluator(), startMatrix, endMatrix);
    zoomAnimator.setDuration(350);
    zoomAnimator.addListener(new Animator.AnimatorListener() {
      // Set on cancel so an animation stopped by a touch doesn't start another settle.
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
          animateScaleLimits();
        }
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }

      @Override
      public void onAnimationStart(Animator animation) {
      }
    });
    zoomAnimator.start();
  }

  private void panToBounds() {
    // The deltas read the drawable's intrinsic size, so they can't run without one.
    if (getDrawable() == null) {
      return;
    }
    float dx = getDeltaX();
    float dy = getDeltaY();

    Timber.d("dx/dy = " + dx + ", " + dy);

    // If dx and dy are both 0, do nothing
    if (!(dx == 0 && dy == 0)) {
      Matrix endMatrix = new Matrix();
      endMatrix.set(currentMatrix);
      endMatrix.postTranslate(dx, dy);

      animateMatrix(currentMatrix, endMatrix);
    }
  }

  protected float getMaxScale() {
    return maxScale;
  }

  protected void settleBounds() {
    // Scale correction comes first; position is corrected only when the scale is already in range.
    if (!animateScaleLimits()) {
      panToBounds();
    }
  }

  public Matrix getCurrentMatrix() {
    return currentMatrix;
  }

  public Matrix getOriginalMatrix() {
    return originalMatrix;
  }

  /**
   * @return The current scale in relation to the original scale.
   */
  protected float getScaleFactor() {
    float initialRatio = getMatrixValue(originalMatrix, Matrix.MSCALE_X);
    float curRatio = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
    // Example: original scale 0.5 and current 1.25 give 2.5.
    float ratio = curRatio / initialRatio;
    return ratio;
  }

  protected void initGestures(Context context) {
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    gestureDetector = new GestureDetector(context, new GestureListener());
    // In this class getMaxScale returns the field, so this keeps 5 unless a subclass overrides it.
    maxScale = getMaxScale();
  }

  /**
   * Returns whether an animation started: below 1 animates back to the original matrix, above
   * maxScale shrinks to the limit.
   */
  protected boolean animateScaleLimits() {
    float ratio = getScaleFactor();

    if (ratio < 1f) {
      animateToFill();
      return true;
    } else if (ratio > maxScale) {
      animateShrink();
      return true;
    }

    return false;
  }

  protected void animateZoomAt(float x, float y) {
    Timber.d("zoomAnimation(" + x + ", " + y + ")");
    // Each double tap multiplies the scale by 1.75 about the tap; the end handler then applies the
    // limits, so 3 times becomes 5.25 and shrinks back to 5.
    float newScaling = 1.75f;

    Matrix startMatrix = new Matrix();
    startMatrix.set(currentMatrix);
    startMatrix.postScale(newScaling, newScaling, x, y);

    animateMatrix(currentMatrix, startMatrix);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Drawing with currentMatrix here lets gesture changes show after invalidate without calling
    // setImageMatrix.
    BitmapDrawable d = (BitmapDrawable) getDrawable();
    if (d != null) {
      canvas.drawBitmap(d.getBitmap(), currentMatrix, null);
    }
  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Only a changed layout resets the matrices, and that drops any zoom the user had.
    if (changed) {
      currentMatrix.set(getImageMatrix());
      originalMatrix.set(currentMatrix);
    }
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    resetMatrices();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    resetMatrices();
  }

  @Override
  public void setImageMatrix(Matrix matrix) {
    // Keeps currentMatrix in step with each animation frame and with any outside caller.
    super.setImageMatrix(matrix);
    currentMatrix.set(matrix);
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    resetMatrices();
  }

  class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Stored as the pivot in case the zoom passes maxScale and animateShrink runs.
      focusX = e.getX();
      focusY = e.getY();
      animateZoomAt(e.getX(), e.getY());
      return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true is needed for the detector to report later scroll and double-tap events.
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      isPanning = true;
      // Scroll distances are previous minus current position, so negating them moves the image
      // with the finger.
      currentMatrix.postTranslate(-distanceX, -distanceY);
      invalidate();
      return true;
    }
  }

  class MatrixEvaluator implements TypeEvaluator<Matrix> {

    @Override
    public Matrix evaluate(float t, Matrix a, Matrix b) {
      float[] aVal = new float[9];
      float[] bVal = new float[9];
      float[] cVal = new float[9];

      a.getValues(aVal);
      b.getValues(bVal);

      for (int i = 0; i < cVal.length; i++) {
        cVal[i] = aVal[i] * (1f - t) + bVal[i] * t;
      }

      Matrix result = new Matrix();
      result.setValues(cVal);
      return result;
    }
  }

  class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      Matrix matrix = new Matrix();

      float newScaleFocusX = detector.getFocusX();
      float newScaleFocusY = detector.getFocusY();

      float scaleFactor = detector.getScaleFactor();
      // The focus movement since the last event is panned, then scaling pivots at the new focus,
      // so finger drift pans as well as scales.
      matrix.postTranslate(newScaleFocusX - focusX, newScaleFocusY - focusY);
      matrix.postScale(
          scaleFactor,
          scaleFactor,
          newScaleFocusX,
          newScaleFocusY);

      // postConcat applies the step after the existing transform, so it works in view coordinates.
      currentMatrix.postConcat(matrix);

      focusX = newScaleFocusX;
      focusY = newScaleFocusY;

      invalidate();
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // Resetting the focus keeps the first onScale from panning by the distance to an old focus.
      focusX = detector.getFocusX();
      focusY = detector.getFocusY();

      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // Only the scale is corrected on release; the position is not.
      animateScaleLimits();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // A new touch stops a running animation, and the listener's cancel flag keeps its end handler
    // from settling again.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      if (zoomAnimator != null) {
        zoomAnimator.cancel();
        zoomAnimator = null;
      }
    }

    // The scale detector sees every event; the gesture detector sees only events outside a pinch,
    // so a pinch does not also pan.
    boolean returned = scaleDetector.onTouchEvent(ev);
    Timber.d("mScaleDetector result: " + returned);

    if (!scaleDetector.isInProgress()) {
      Timber.d("mIsPanning ACTION_UP? " + isPanning + " " + String.valueOf(ev.getAction()));
      // Bounds settle only when a pan ends outside a pinch.
      if (isPanning && ev.getAction() == MotionEvent.ACTION_UP) {
        isPanning = false;
        settleBounds();
      }

      if (gestureDetector.onTouchEvent(ev) || returned) {
        returned = true;
      }

      Timber.d("mGestureDetector result: " + returned);
    }

    // Falls back to ImageView handling when neither detector consumed the event.
    return returned || super.onTouchEvent(ev);
  }
}
