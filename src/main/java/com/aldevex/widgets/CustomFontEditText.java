package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldevex.FragmentWebViewClient;
import com.aldevex.util.TypefaceLoader;

/**
 * Allows application of custom fonts to EditText widgets
 */
public class CustomFontEditText extends AppCompatEditText {
	/**
	 * Logger tag
	 */
	private static final String EDIT_TEXT_TAG = CustomFontEditText.class.getSimpleName();

	/**
	 * Constructor used when inflating this View from XML
	 *
	 * @param context context
	 * @param attrs   attributes
	 */
	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies the font from the XML attributes; the view keeps the default typeface if none
		// loads.
		applyFont(context, attrs);
	}

	/**
	 * Apply a font to the view based on the values of the {@link FragmentWebViewClient#FONT_FAMILY} attribute
	 *
	 * @param context context
	 * @param attrs   attributes: should contain {@link FragmentWebViewClient#FONT_FAMILY} attribute
	 */
	private void applyFont(Context context, AttributeSet attrs) {
		// In the layout editor the default typeface is kept and no font is loaded.
		if (isInEditMode()) {
			return;
		}
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, FragmentWebViewClient.FONT_ATTRS);
			String fontName = a.getString(FragmentWebViewClient.FONT_FAMILY);
			Typeface typeface = TypefaceLoader.getTypeface(context, fontName);
			// An unknown or absent font name keeps the default typeface.
			if (typeface != null) {
				setTypeface(typeface);
			}
			a.recycle();
		}
	}

	/**
	 * Clears {@link EditorInfo#IME_FLAG_NO_ENTER_ACTION} so the keyboard can show the editor action on the enter key
	 *
	 * @param outAttrs attributes
	 * @return the input connection created by the superclass
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The flag is cleared after super has filled outAttrs, so super cannot set it again.
		InputConnection conn = super.onCreateInputConnection(outAttrs);
		// Clear the IME_FLAG_NO_ENTER_ACTION flag.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return conn;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		String input = text == null ? "" : String.valueOf(text);
		// Text that contains a tag-like <...> anywhere is parsed as HTML. Because '.' does not
		// match line breaks, multi-line text never matches and stays plain.
		if (input.matches(".*\\<[^>]+>.*")) {
			text = Html.fromHtml(input);
		} else {
			// Converting to a String drops any spans the incoming CharSequence carried.
			text = input;
		}
		super.setText(text, type);
	}
}
