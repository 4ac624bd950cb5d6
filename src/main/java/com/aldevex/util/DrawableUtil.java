package com.aldevex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/** Drawable and bitmap helpers. */
public final class DrawableUtil {

	public enum Shape { NONE, DOT, STAR }

	public enum Alignment { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

	/** Indexed by the integer value of the alignment attributes. */
	public static final Alignment[] ALIGNMENTS = Alignment.values();

	private DrawableUtil() {
	}

	/** Draws the drawable into a new bitmap of its intrinsic size (1x1 when it has none). */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** A square badge bitmap, a fifth of size, holding the shape in the colour. */
	public static Bitmap createShapeBitmap(int size, Shape shape, int color) {
		int side = Math.max(1, size / 5);
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		float r = side / 2f;
		if (shape == Shape.DOT) {
			new Canvas(bitmap).drawCircle(r, r, r, paint);
		} else if (shape == Shape.STAR) {
			Path path = new Path();
			for (int i = 0; i < 10; i++) {
				double a = Math.PI * i / 5 - Math.PI / 2;
				float len = i % 2 == 0 ? r : r * 0.4f;
				float x = r + (float) (len * Math.cos(a)), y = r + (float) (len * Math.sin(a));
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
			path.close();
			new Canvas(bitmap).drawPath(path, paint);
		}
		return bitmap;
	}

	/** The drawable resource tinted with the colour. */
	public static Drawable f(Context context, int drawableRes, int color) {
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
		DrawableCompat.setTint(drawable, color);
		return drawable;
	}
}
