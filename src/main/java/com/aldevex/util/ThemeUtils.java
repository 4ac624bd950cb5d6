package com.aldevex.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

/** Applies the theme's colours to views built without them. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour of a theme attribute (e.g. R.attr.colorAccent) in the context's theme. */
	static int themeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** Tints the view's background and, on text views, their drawables (e.g. a progress spinner) with the accent colour. */
	public static void styleView(View view) {
		ColorStateList accent = ColorStateList.valueOf(themeColor(view.getContext(), androidx.appcompat.R.attr.colorAccent));
		ViewCompat.setBackgroundTintList(view, accent);
		if (view instanceof TextView) {
			TextViewCompat.setCompoundDrawableTintList((TextView) view, accent);
		}
	}

	/** Gives every button of a dialog's view the accent colour for its text. */
	public static void styleDialogView(View view) {
		if (view instanceof Button) {
			((Button) view).setTextColor(themeColor(view.getContext(), androidx.appcompat.R.attr.colorAccent));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				styleDialogView(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
