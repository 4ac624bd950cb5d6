package com.aldevex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.aldevex.util.KeyboardUtils;

/**
 * A search field: reports typing and clearing, a search on the keyboard action, shows a spinner
 * at its end while loading, and otherwise a clear button while it holds text.
 */
public class ProgressEditText extends AppCompatEditText {

	/** Typed text, and the field becoming empty. */
	public interface TextListener {
		void onClear();

		void onTextChanged(String text);
	}

	/** The keyboard's search action, and the field becoming empty. */
	public interface SearchListener {
		void onClear();

		void onSearch(String text);
	}

	private TextListener textListener;
	private SearchListener searchListener;
	private View.OnClickListener clearListener;
	private Drawable startIcon;
	private Drawable clearIcon;
	private CircularProgressDrawable spinner;
	private boolean loading;
	private boolean pendingText;
	private boolean settingText;

	public ProgressEditText(Context context) {
		this(context, null);
	}

	public ProgressEditText(Context context, AttributeSet attrs) {
		this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
	}

	public ProgressEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		clearIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
		spinner = new CircularProgressDrawable(context);
		spinner.setStyle(CircularProgressDrawable.DEFAULT);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				pendingText = !text.isEmpty() && (pendingText || !settingText);
				if (text.isEmpty()) {
					if (textListener != null) textListener.onClear();
					if (searchListener != null) searchListener.onClear();
				} else if (textListener != null) {
					textListener.onTextChanged(text);
				}
				updateIcons();
			}
		});
	}

	public void setListener(TextListener listener) {
		textListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		searchListener = listener;
	}

	public void setClearButtonClickListener(View.OnClickListener listener) {
		clearListener = listener;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		if (loading) spinner.start(); else spinner.stop();
		updateIcons();
	}

	public void showProgress(boolean loading) {
		setLoading(loading);
	}

	/** Whether the text was typed by the user, rather than set by the app, since the last reset. */
	public boolean hasPendingText() {
		return pendingText;
	}

	/** Forgets typed text and stops loading. */
	public void resetState() {
		pendingText = false;
		setLoading(false);
	}

	/** After the field lost focus: forgets typed text and hides the keyboard. */
	public void clearFocusState() {
		pendingText = false;
		KeyboardUtils.hideKeyboard(this);
		updateIcons();
	}

	public void setInputEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	/** The icon at the start from a drawable resource (0 for none); the end belongs to the field. */
	public void setCompoundDrawables(int start, int top, int end, int bottom) {
		startIcon = start == 0 ? null : ContextCompat.getDrawable(getContext(), start);
		updateIcons();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		settingText = true;
		super.setText(text, type);
		settingText = false;
	}

	@Override
	public void onEditorAction(int actionCode) {
		if (searchListener != null) {
			searchListener.onSearch(String.valueOf(getText()));
		}
		super.onEditorAction(actionCode);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable end = getCompoundDrawablesRelative()[2];
		if (end == clearIcon && end != null && event.getX() >= getWidth() - getPaddingRight() - end.getBounds().width()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
				if (clearListener != null) {
					clearListener.onClick(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void updateIcons() {
		if (clearIcon == null) {
			return; // still in the constructor
		}
		Drawable end = loading ? spinner : (getText() != null && getText().length() > 0 ? clearIcon : null);
		setCompoundDrawablesRelative(bounded(startIcon), null, bounded(end), null);
	}

	private Drawable bounded(Drawable d) {
		if (d != null) {
			int size = (int) getTextSize();
			d.setBounds(0, 0, d == spinner ? size : d.getIntrinsicWidth(), d == spinner ? size : d.getIntrinsicHeight());
		}
		return d;
	}
}
