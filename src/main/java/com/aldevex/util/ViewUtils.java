package com.aldevex.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.widgets.TextLinkSpan;
import com.aldevex.widgets.links.TextLinkClickListener;
import com.google.android.material.textfield.TextInputLayout;

/** View helpers: keyboard, fades, field errors and links. */
public final class ViewUtils {

	/** What is wrong with a field; each has its own message. */
	public enum ErrorType {
		Generic(R.string.view_error_generic), Email(R.string.view_error_email);

		final int messageId;

		ErrorType(int messageId) {
			this.messageId = messageId;
		}
	}

	private static final long FADE_MS = 250;

	private ViewUtils() {
	}

	// Keyboard and focus

	/** After delayMs, focuses the view and shows the keyboard, or hides it. */
	public static void setKeyboardVisible(Context context, final View view, final boolean visible, long delayMs) {
		if (view == null) {
			return;
		}
		view.postDelayed(() -> {
			if (visible) {
				KeyboardUtils.requestFocus(view);
			} else {
				KeyboardUtils.hideKeyboard(view);
			}
		}, delayMs);
	}

	public static void setKeyboardVisible(Context context, View view, boolean visible) {
		setKeyboardVisible(context, view, visible, 0);
	}

	/** Shows the keyboard for the view when the fragment is on screen. */
	public static void showKeyboard(Context context, View view, boolean inView, long delayMs) {
		if (inView) {
			setKeyboardVisible(context, view, true, delayMs);
		}
	}

	public static void moveFocus(Context context, View view, boolean showKeyboard) {
		setKeyboardVisible(context, view, showKeyboard, 0);
	}

	// Visibility

	/** Fades the view in (making it visible first) or out to transparent after delayMs. */
	public static void animateVisibility(Context context, View view, boolean visible, long delayMs) {
		if (view == null) {
			return;
		}
		if (visible) {
			view.setVisibility(View.VISIBLE);
		}
		view.animate().cancel();
		view.animate().alpha(visible ? 1 : 0).setStartDelay(delayMs).setDuration(FADE_MS).start();
	}

	public static void animateVisibility(View view, boolean visible) {
		animateVisibility(null, view, visible, 0);
	}

	/** Undoes animateVisibility and shakes: opaque, in place. */
	public static void resetView(View view) {
		view.animate().cancel();
		view.setAlpha(1);
		view.setTranslationX(0);
	}

	/** Fades from out and to in; from ends GONE. */
	public static void crossFade(final View from, View to) {
		to.setAlpha(0);
		to.setVisibility(View.VISIBLE);
		to.animate().alpha(1).setDuration(FADE_MS).start();
		from.animate().alpha(0).setDuration(FADE_MS).withEndAction(() -> from.setVisibility(View.GONE)).start();
	}

	/** The app font (config mraCustomFont, else the bundled one) on the view's text, and with recursive on all text below it. */
	public static void applyTypeface(Context context, View view, boolean recursive) {
		String font = AppConfig.getInstance().getString("mraCustomFont");
		android.graphics.Typeface typeface = TypefaceLoader.getTypeface(context, font == null || font.isEmpty() ? "Avenir-Roman.otf" : font);
		applyTypeface(view, typeface, recursive);
	}

	private static void applyTypeface(View view, android.graphics.Typeface typeface, boolean recursive) {
		if (view instanceof TextView && typeface != null) {
			((TextView) view).setTypeface(typeface);
		} else if (recursive && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				applyTypeface(((ViewGroup) view).getChildAt(i), typeface, true);
			}
		}
	}

	// Field errors

	public static boolean isValidEmail(CharSequence email) {
		return ValidationUtils.isValidEmail(email);
	}

	/** Marks each field with the type's error and shows the error view. */
	public static void setErrorState(ErrorType type, TextView errorView, TextView... fields) {
		for (TextView field : fields) {
			field.setError(field.getContext().getString(type.messageId));
		}
		if (fields.length > 0) {
			fields[0].requestFocus();
		}
		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);
		}
	}

	public static void markInvalid(ErrorType type, TextView errorView, TextView... fields) {
		setErrorState(type, errorView, fields);
	}

	public static void highlightError(ErrorType type, TextView errorView, TextView... fields) {
		setErrorState(type, errorView, fields);
	}

	public static void applyErrorStyle(ErrorType type, TextView errorView, TextView... fields) {
		setErrorState(type, errorView, fields);
	}

	/** Shows the message in the error view and shakes it; the fields are focused on, the first one. */
	public static void showErrorMessage(String message, TextView errorView, TextView... fields) {
		errorView.setText(message);
		errorView.setVisibility(View.VISIBLE);
		shake(errorView);
		if (fields.length > 0) {
			fields[0].requestFocus();
		}
	}

	public static void showError(String message, TextView errorView, TextView... fields) {
		showErrorMessage(message, errorView, fields);
	}

	public static void setErrorText(String message, TextView errorView) {
		showErrorMessage(message, errorView);
	}

	public static void showMessage(String message, TextView errorView) {
		showErrorMessage(message, errorView);
	}

	/** Shakes the input layout, with the type's error unless the caller set its own. */
	public static void showFieldError(ErrorType type, TextInputLayout layout) {
		if (layout.getError() == null) {
			layout.setError(layout.getContext().getString(type.messageId));
		}
		shake(layout);
	}

	public static void highlightError(ErrorType type, TextInputLayout layout) {
		showFieldError(type, layout);
	}

	public static void animateError(ErrorType type, TextInputLayout layout) {
		showFieldError(type, layout);
	}

	private static void shake(View view) {
		ObjectAnimator.ofFloat(view, "translationX", 0, 16, -16, 8, -8, 0).setDuration(300).start();
	}

	// Links

	/**
	 * The text (HTML allowed) with each link, an {@code <a href>} or else each web address, made a
	 * TextLinkSpan that reports its URL to the listener.
	 */
	public static CharSequence createLinkedText(String text, TextLinkSpan.LinkClickListener listener) {
		SpannableStringBuilder linked = new SpannableStringBuilder(Html.fromHtml(text == null ? "" : text));
		if (linked.getSpans(0, linked.length(), URLSpan.class).length == 0) {
			Linkify.addLinks(linked, Linkify.WEB_URLS);
		}
		for (URLSpan span : linked.getSpans(0, linked.length(), URLSpan.class)) {
			int start = linked.getSpanStart(span), end = linked.getSpanEnd(span);
			linked.removeSpan(span);
			linked.setSpan(new TextLinkSpan(span.getURL(), listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return linked;
	}

	public static CharSequence buildLinkedText(String text, TextLinkSpan.LinkClickListener listener) {
		return createLinkedText(text, listener);
	}

	public static CharSequence linkify(String text, TextLinkSpan.LinkClickListener listener) {
		return createLinkedText(text, listener);
	}

	public static CharSequence applyLinks(String text, TextLinkSpan.LinkClickListener listener) {
		return createLinkedText(text, listener);
	}

	public static CharSequence linkifyText(String text, TextLinkClickListener listener) {
		return createLinkedText(text, listener);
	}
}
