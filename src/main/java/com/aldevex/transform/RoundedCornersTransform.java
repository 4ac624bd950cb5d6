/*
 * A Picasso transformation that redraws the image through a bitmap shader into a rounded
 * rectangle, then strokes the border inside the same rounded outline.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds a bitmap's corners and draws an optional border. -1 leaves a value unset; a radius past
 * half the shorter side (e.g. 999999) rounds fully.
 */
public class RoundedCornersTransform implements Transformation {

	private final float cornerRadius;
	private final int strokeWidth;
	private final int strokeColor;

	public RoundedCornersTransform(float cornerRadius, int strokeWidth, int strokeColor) {
		this.cornerRadius = cornerRadius;
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		if (cornerRadius <= 0 && strokeWidth <= 0) {
			return source;
		}
		int w = source.getWidth(), h = source.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The radius is kept between 0 and half the shorter side: a 200x100 bitmap with 999999
		// gets 50, and -1 gets 0, which gives square corners.
		float radius = Math.min(Math.max(cornerRadius, 0), Math.min(w, h) / 2f);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		RectF rect = new RectF(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		if (strokeWidth > 0) {
			Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeWidth(strokeWidth);
			stroke.setColor(strokeColor);
			// A stroke is centred on its path, so insetting by half its width keeps the whole
			// stroke inside the bitmap; width 4 insets by 2.
			rect.inset(strokeWidth / 2f, strokeWidth / 2f);
			canvas.drawRoundRect(rect, radius, radius, stroke);
		}
		// Picasso expects the source to be recycled when a new bitmap is returned.
		source.recycle();
		return output;
	}

	@Override
	public String key() {
		return "rounded(" + cornerRadius + "," + strokeWidth + "," + strokeColor + ")";
	}
}
