/*
 * Draws the parts left to right as colored rectangles that fill the view's height, each as wide as
 * its share of the total times the current growth fraction. Animating runs that fraction from 0 to
 * 1 and redraws on each frame.
 */
package com.aldevex.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar of the monthly payment split into principal and interest, taxes, insurance, PMI and
 * dues, each as wide as its share; it can grow into place.
 */
public class MortgageCalculatorGraphView extends View {
	private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFFF4511E, 0xFF8E24AA};
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double[] parts = new double[COLORS.length];
	private double total;
	private float grown = 1f;

	public MortgageCalculatorGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBreakdown(double monthly, double taxes, double insurance, double pmi, int hoa, boolean animate) {
		total = monthly;
		// Principal and interest is what remains of the monthly total after the other four parts;
		// for 2000 with 300, 100, 50 and 0, it is 1550.
		parts = new double[] {monthly - taxes - insurance - pmi - hoa, taxes, insurance, pmi, hoa};
		if (animate) {
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
			animator.addUpdateListener(a -> {
				grown = (float) a.getAnimatedValue();
				invalidate();
			});
			animator.start();
		} else {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (total <= 0) {
			return;
		}
		float left = 0;
		for (int i = 0; i < parts.length; i++) {
			// Negative parts are drawn with zero width.
			float width = (float) (getWidth() * grown * Math.max(0, parts[i]) / total);
			paint.setColor(COLORS[i]);
			canvas.drawRect(left, 0, left + width, getHeight(), paint);
			left += width;
		}
	}
}
