package com.aldevex.util.dialog;

/** The outcome of a login or registration dialog. */
public interface DialogResultListener {
	void onResult(boolean result, boolean other);
}
