/*
 * A Picasso transformation that resizes the bitmap to its size times the factor, with filtering.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/** Scales a bitmap by a factor; 0 and 1 leave it as it is. */
public class ScaleTransform implements Transformation {

	private final float scaleFactor;

	public ScaleTransform(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		if (scaleFactor <= 0 || scaleFactor == 1) {
			return source;
		}
		// Each side is rounded and kept at least 1; 300x200 by 0.5 gives 150x100.
		Bitmap output = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scaleFactor)),
				Math.max(1, Math.round(source.getHeight() * scaleFactor)), true);
		// createScaledBitmap may return the source itself, which must then stay unrecycled.
		if (output != source) {
			source.recycle();
		}
		return output;
	}

	@Override
	public String key() {
		return "scale(" + scaleFactor + ")";
	}
}
