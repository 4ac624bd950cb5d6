package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;

/** A button that shows a spinner and a message while its action runs, and takes no clicks then. */
public class ProgressButton extends ProgressTextView {

	public ProgressButton(Context context) {
		this(context, null);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.buttonStyle);
	}

	@Override
	public boolean performClick() {
		return !isLoading() && super.performClick();
	}

	public void setLoading(boolean loading, String message) {
		setLoadingMessage(loading, message);
	}

	public void setBusy(boolean busy, String message) {
		setLoadingMessage(busy, message);
	}

	public void showProgress(boolean loading, String message) {
		setLoadingMessage(loading, message);
	}
}
