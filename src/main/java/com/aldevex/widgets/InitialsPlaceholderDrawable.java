/*
 * Draws a filled light grey circle sized to its current bounds, with the uppercased initials
 * centered inside in white. The size given at construction is only the intrinsic size that layouts
 * ask for; drawing always follows the bounds.
 */
package com.aldevex.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A grey circle with a person's initials, for a missing profile photo. */
public class InitialsPlaceholderDrawable extends Drawable {

	private final String initials;
	private final int size;
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public InitialsPlaceholderDrawable(String initials, int sizePx) {
		// Null becomes an empty string, so draw never gets null text.
		this.initials = initials == null ? "" : initials.toUpperCase();
		this.size = sizePx;
		circlePaint.setColor(Color.LTGRAY);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float radius = Math.min(b.width(), b.height()) / 2f;
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circlePaint);
		textPaint.setTextSize(radius * 0.8f);
		// Ascent is negative, so subtracting the mean of descent and ascent lowers the baseline
		// until the glyphs sit centered; with ascent -30 and descent 8, the baseline is 11 pixels
		// below the center.
		canvas.drawText(initials, b.exactCenterX(), b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		circlePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		circlePaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
