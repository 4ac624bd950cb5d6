package com.aldevex.util;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;

/** Which listing action buttons the app shows. */
public final class ButtonUtil {

	public enum Type { Share, Favorite, Hide }

	private ButtonUtil() {
	}

	/** On for a listing unless the config turns it off ("mraShareButtonEnabled", ... false). */
	public static boolean isEnabled(AppConfig config, HomeAnnotation annotation, Type type) {
		return annotation != null && config.getBoolean("mra" + type + "ButtonEnabled", true);
	}
}
