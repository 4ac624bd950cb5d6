package com.aldevex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Soft keyboard and focus helpers. */
public final class KeyboardUtils {

	private View anchor;
	private ViewTreeObserver.OnGlobalLayoutListener listener;

	private KeyboardUtils() {
	}

	/** While started, keeps the anchor as tall as the soft keyboard covering the activity's window. */
	public KeyboardUtils(Activity activity, final View anchor) {
		this.anchor = anchor;
		final View root = activity.getWindow().getDecorView();
		listener = () -> {
			Rect visible = new Rect();
			root.getWindowVisibleDisplayFrame(visible);
			ViewGroup.LayoutParams params = anchor.getLayoutParams();
			int height = Math.max(0, root.getHeight() - visible.bottom);
			if (params.height != height) {
				params.height = height;
				anchor.setLayoutParams(params);
			}
		};
	}

	public void start() {
		anchor.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	public void stop() {
		anchor.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	private static InputMethodManager imm(View view) {
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** Hides the keyboard shown for the view's window; a null view is ignored. */
	public static void hideKeyboard(View view) {
		if (view != null) {
			imm(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(View view) {
		if (view != null) {
			imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Focuses the view and shows the keyboard for it. */
	public static void requestFocus(View view) {
		if (view != null && view.requestFocus()) {
			showKeyboard(view);
		}
	}

	/** Clears the focus inside root and hides the keyboard. */
	public static void clearFocus(View root) {
		if (root != null) {
			View focused = root.findFocus();
			hideKeyboard(focused != null ? focused : root);
			if (focused != null) {
				focused.clearFocus();
			}
		}
	}

	/** A touch on any view under root that is not a text field hides the keyboard. */
	@SuppressLint("ClickableViewAccessibility")
	public static void setupKeyboardDismiss(final View root) {
		if (root == null || root instanceof EditText) {
			return;
		}
		root.setOnTouchListener((v, event) -> {
			hideKeyboard(v);
			return false;
		});
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setupKeyboardDismiss(group.getChildAt(i));
			}
		}
	}
}
