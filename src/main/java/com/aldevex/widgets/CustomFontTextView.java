/*
 * On inflation, reads a font-family attribute from the XML attributes, looks up a typeface through
 * TypefaceLoader and applies it when one is found, then reads four compound drawables from the
 * same styled-attribute array before recycling it. Text passed to setText is checked for anything
 * shaped like a tag and, if found, rendered through Html.fromHtml; otherwise it is stored as a
 * plain string, with null becoming empty.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.aldevex.FragmentWebViewClient;
import com.aldevex.util.TypefaceLoader;

public class CustomFontTextView extends AppCompatTextView {

	private static final String TEXT_VIEW_TAG = CustomFontTextView.class.getSimpleName();

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {
		// isInEditMode is true in the layout editor preview, so no fonts or drawables are loaded
		// there.
		if (isInEditMode()) {
			return;
		}
		if (attrs != null) {
			TypedArray ta = getContext().obtainStyledAttributes(attrs, FragmentWebViewClient.FONT_ATTRS);
			String fontName = ta.getString(FragmentWebViewClient.FONT_FAMILY);
			Typeface typeface = TypefaceLoader.getTypeface(context, fontName);
			if (typeface != null) {
				this.setTypeface(typeface);
			}
			// Must run before ta.recycle, because it reads the drawables from the same TypedArray.
			applyCompoundDrawables(context, ta);
			ta.recycle();
		}
	}

	private void applyCompoundDrawables(Context context, TypedArray a) {
		Drawable drawableStart = null, drawableEnd = null, drawableTop = null, drawableBottom = null;
		// From API 21 the drawables are read directly from the array; below that, resource ids are
		// resolved through AppCompatResources.
		if (Build.VERSION.SDK_INT >= 21) {
			drawableStart = a.getDrawable(FragmentWebViewClient.DRAWABLE_START);
			drawableTop = a.getDrawable(FragmentWebViewClient.DRAWABLE_TOP);
			drawableEnd = a.getDrawable(FragmentWebViewClient.DRAWABLE_END);
			drawableBottom = a.getDrawable(FragmentWebViewClient.DRAWABLE_BOTTOM);
		} else {
			int drawableState = a.getResourceId(FragmentWebViewClient.DRAWABLE_START, -1);
			// A missing attribute yields the -1 default and leaves the drawable null; only ids
			// greater than 1 are loaded.
			if (drawableState > 1) {
				drawableStart = AppCompatResources.getDrawable(context, drawableState);
			}
			drawableState = a.getResourceId(FragmentWebViewClient.DRAWABLE_TOP, -1);
			if (drawableState > 1) {
				drawableTop = AppCompatResources.getDrawable(context, drawableState);
			}
			drawableState = a.getResourceId(FragmentWebViewClient.DRAWABLE_END, -1);
			if (drawableState > 1) {
				drawableEnd = AppCompatResources.getDrawable(context, drawableState);
			}
			drawableState = a.getResourceId(FragmentWebViewClient.DRAWABLE_BOTTOM, -1);
			if (drawableState > 1) {
				drawableBottom = AppCompatResources.getDrawable(context, drawableState);
			}
		}
		// setCompoundDrawablesWithIntrinsicBounds takes left and right, so start and end are
		// swapped when the layout direction read here is RTL.
		boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
		setCompoundDrawablesWithIntrinsicBounds(rtl ? drawableEnd : drawableStart, drawableTop,
				rtl ? drawableStart : drawableEnd, drawableBottom);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		String input = text == null ? "" : String.valueOf(text);
		// Matches a '<', one or more non-'>' characters and a '>' anywhere, so "a <b>c" is parsed
		// as HTML and "a < b" is not; '.' does not cross line breaks, so text containing a newline
		// stays plain.
		if (input.matches(".*\\<[^>]+>.*")) {
			text = Html.fromHtml(input);
		} else {
			text = input;
		}
		super.setText(text, type);
	}
}
