package com.aldevex.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Loads fonts from assets/fonts by file name, once each. */
public final class TypefaceLoader {

	private static final Map<String, Typeface> CACHE = new HashMap<>();

	private TypefaceLoader() {
	}

	/** The font assets/fonts/fontName, or null for a null or unknown name. */
	public static synchronized Typeface getTypeface(Context context, String fontName) {
		if (fontName == null) {
			return null;
		}
		if (!CACHE.containsKey(fontName)) {
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
			} catch (RuntimeException e) {
				// an unknown font keeps the default typeface
			}
			CACHE.put(fontName, typeface);
		}
		return CACHE.get(fontName);
	}
}
