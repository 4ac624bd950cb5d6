/*
 * Measures the children in one pass that gives each child an x/y position, stored in its
 * LayoutParams; onLayout only places children at those stored positions, so it depends on
 * onMeasure having run first. A child's lineLength replaces the horizontal gap after that child,
 * and hasTail forces the next child onto a new row. drawChild then draws a marker for each of
 * these beside the child. The spacings come from styled attributes read in the constructor.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.FragmentWebViewClient;

/**
 * Lays out a collection of {@link android.view.View}s from left to right, wrapping onto a new line when a row is
 * full, similar to CSS floats with {@code float:left}. Supports predefined horizontal and vertical spacings, and
 * line/lead-in markers drawn after views.
 */
public class FlowLayout extends ViewGroup {

	private int horizontalSpacing;
	private int verticalSpacing;
	private Paint linePaint;

	public FlowLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, FragmentWebViewClient.FLOW_LAYOUT_ATTRS);
		try {
			horizontalSpacing = a.getDimensionPixelSize(FragmentWebViewClient.HORIZONTAL_SPACING, 0);
			verticalSpacing = a.getDimensionPixelSize(FragmentWebViewClient.VERTICAL_SPACING, 0);
		} finally {
			a.recycle();
		}

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		// Opaque red, 2px stroke, used only for the markers drawn in drawChild.
		linePaint.setColor(0xFFFF0000);
		linePaint.setStrokeWidth(2);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// This constructor leaves lineLength at 0 rather than -1, so such a child gets no gap
		// after it instead of horizontalSpacing.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Only width and height are copied; lineLength is 0 and hasTail false, as with the default
		// params.
		return new LayoutParams(p.width, p.height);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false makes ViewGroup convert a child's params through generateLayoutParams,
		// so every child reaching drawChild and onMeasure carries this class.
		return p instanceof LayoutParams;
	}

	/**
	 * Draws a child view and then, if set on its layout params, the lines for the {@code lineLength}
	 * and {@code hasTail} attributes.
	 *
	 * @param canvas      canvas
	 * @param child       view to draw
	 * @param drawingTime	parent time
	 * @return the result of drawing the child through the superclass
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		if (lp.lineLength > 0) {
			// draw line across overflow
			float fx0 = child.getRight();
			// Markers sit at the child's right edge, halfway down its height.
			float fy0 = child.getTop() + child.getHeight() / 2f;
			// Draws an 8px vertical tick, a horizontal line lineLength long, and a closing tick at
			// its end.
			canvas.drawLine(fx0, fy0 - 4, fx0, fy0 + 4, linePaint);
			canvas.drawLine(fx0, fy0, fx0 + lp.lineLength, fy0, linePaint);
			canvas.drawLine(fx0 + lp.lineLength, fy0 - 4, fx0 + lp.lineLength, fy0 + 4, linePaint);
		}
		if (lp.hasTail) {
			// draw indicator at bottom of column overflow
			float fxl0 = child.getRight();
			float fyl0 = child.getTop() + child.getHeight() / 2f;
			// Draws an L shape: 6px down from the mid-right point, then 6px to the right.
			canvas.drawLine(fxl0, fyl0, fxl0, fyl0 + 6, linePaint);
			canvas.drawLine(fxl0, fyl0 + 6, fxl0 + 6, fyl0 + 6, linePaint);
		}
		return more;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		LayoutParams lp;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			lp = (LayoutParams) child.getLayoutParams();
			// Positions already include padding; they were set by onMeasure.
			int childLeft = lp.xPosition;
			int childTop = lp.yPosition;
			int childRight = childLeft + child.getMeasuredWidth();
			int childBottom = childTop + child.getMeasuredHeight();
			child.layout(childLeft, childTop, childRight, childBottom);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only right and bottom padding are taken here; left and top padding are the cursor's
		// starting values.
		final int widthPadding = getPaddingRight();
		final int heightPadding = getPaddingBottom();

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		// Wrapping depends on the width mode: with an UNSPECIFIED width, every child stays on one
		// row.
		boolean growHeight = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int maxHeight = 0;
		int paddingTop = getPaddingTop();
		int paddingLeft = getPaddingLeft();

		int usedSpaceWidth = 0;
		int currentHspace = 0;

		final int count = getChildCount();
		LayoutParams lp;
		View child;
		boolean wrapped = false;
		boolean tail = false;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			lp = (LayoutParams) child.getLayoutParams();
			// The XML default of -1 means "use horizontalSpacing"; any value of 0 or more is the
			// gap after this child.
			currentHspace = lp.lineLength < 0 ? horizontalSpacing : lp.lineLength;
			// A new row starts when the previous child had a tail, or when this child would pass
			// the right edge; e.g. widthSize 300, cursor 250, child 80 wide gives 330 > 300 and
			// wraps. The first child never wraps.
			if (growHeight && (tail || (i > 0 && paddingLeft + child.getMeasuredWidth() > widthSize))) {
				wrapped = true;
				paddingTop += maxHeight + verticalSpacing;
				// Keeps the widest row so far, taking the cursor minus currentHspace as the row's
				// width.
				usedSpaceWidth = Math.max(usedSpaceWidth, paddingLeft - currentHspace);
				paddingLeft = getPaddingLeft();
				maxHeight = 0;
			} else {
				wrapped = false;
			}
			// maxHeight was reset on a wrap, so it tracks the tallest child of the current row
			// only.
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			lp.xPosition = paddingLeft;
			lp.yPosition = paddingTop;
			// Read on the next iteration to force that child onto a new row.
			tail = lp.hasTail;

			paddingLeft += child.getMeasuredWidth() + currentHspace;
		}

		// Width is the widest row, including the last one, plus right padding. Height is the last
		// row's top plus its tallest child plus bottom padding. resolveSize then fits both to the
		// measure specs.
		int finalWidth = Math.max(usedSpaceWidth, paddingLeft - currentHspace);
		finalWidth += widthPadding;
		int finalHeight = maxHeight + paddingTop + heightPadding;
		this.setMeasuredDimension(resolveSize(finalWidth, widthMeasureSpec), resolveSize(finalHeight, heightMeasureSpec));
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		/**
		 * Written by onMeasure and read by onLayout.
		 */
		int xPosition;
		int yPosition;

		public int lineLength;
		public boolean hasTail;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);

			final TypedArray a = context.obtainStyledAttributes(attrs, FragmentWebViewClient.LAYOUT_PARAMS_ATTRS);
			try {
				// -1 when the attribute is absent, which selects horizontalSpacing in onMeasure.
				lineLength = a.getDimensionPixelSize(FragmentWebViewClient.LAYOUT_PARAMS_DIMEN, -1);
				hasTail = a.getBoolean(FragmentWebViewClient.LAYOUT_PARAMS_BOOL, false);
			} finally {
				a.recycle();
			}
		}

		public LayoutParams(final int width, final int height) {
			super(width, height);
		}
	}
}
