package com.aldevex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/** Text with a spinner at its start while loading; loading can replace the text with a message. */
public class ProgressTextView extends AppCompatTextView {

	private CircularProgressDrawable spinner;
	private Drawable startIcon;
	private CharSequence idleText;
	private boolean loading;

	public ProgressTextView(Context context) {
		super(context);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public boolean isLoading() {
		return loading;
	}

	public void setIsLoading(boolean loading) {
		setLoadingMessage(loading, null);
	}

	/**
	 * Starts or stops the spinner. A message replaces the text; without one, the end of loading
	 * brings back the text shown before it started.
	 */
	public void setLoadingMessage(boolean loading, String message) {
		boolean wasLoading = this.loading;
		if (loading && !this.loading) {
			idleText = getText();
		}
		this.loading = loading;
		if (message != null) {
			setText(message);
		} else if (!loading && wasLoading && idleText != null) {
			setText(idleText);
		}
		if (spinner == null) {
			spinner = new CircularProgressDrawable(getContext());
			spinner.setStyle(CircularProgressDrawable.DEFAULT);
			spinner.setColorSchemeColors(getCurrentTextColor());
		}
		showStartDrawable(loading ? spinner : startIcon);
		if (loading) {
			spinner.start();
		} else {
			spinner.stop();
		}
	}

	public void showLoading(boolean loading, String message) {
		setLoadingMessage(loading, message);
	}

	/** The drawable shown at the start of the text while not loading, padded by padding pixels. */
	public void setStartIcon(Drawable icon, int padding) {
		startIcon = icon;
		setCompoundDrawablePadding(padding);
		if (!loading) {
			showStartDrawable(icon);
		}
	}

	private void showStartDrawable(Drawable drawable) {
		if (drawable != null && drawable == spinner) {
			spinner.setBounds(0, 0, (int) getTextSize(), (int) getTextSize());
		} else if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		Drawable[] d = TextViewCompat.getCompoundDrawablesRelative(this);
		setCompoundDrawablesRelative(drawable, d[1], d[2], d[3]);
	}
}
