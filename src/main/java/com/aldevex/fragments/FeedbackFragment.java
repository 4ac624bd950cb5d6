/*
 * Collects feedback text and an optional e-mail in a dialog, checks both, then sends them in a
 * background task that shows a progress dialog and ends with a success or failure alert.
 * submitFeedback is the entry point, wired to the send button built in createContentView. The
 * e-mail field is looked up only when the app config turns it on, and otherwise stays null. The
 * running task is kept in a field so onStop can cancel it and close its progress dialog.
 */
package com.aldevex.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.session.DeviceInfo;
import com.aldevex.http.FeedbackSender;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ValidationUtils;
import com.aldevex.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.core.Logger;

public class FeedbackFragment extends BaseDialogFragment {
	public static final String TAG = FeedbackFragment.class.getSimpleName();
	
	private FeedbackTask feedbackTask;
	private TextInputLayout feedbackLayout;
	private TextInputLayout emailLayout;
	
	/**
	 * Upper-cases only the first character and keeps the rest, so "abc def" becomes "Abc def";
	 * null or empty gives an empty string.
	 */
	private String capitalizeFirst(String string) {
		if (string == null || string.length() == 0) {
			return "";
		}
		
		char first = string.charAt(0);
		if (Character.isUpperCase(first)) {
			return string;
		} else {
			return Character.toUpperCase(first) + string.substring(1);
		}
	}

	/**
	 * Reads the edit text inside a TextInputLayout or a plain TextView, trimmed; any other view or
	 * null gives an empty string, so whitespace-only input counts as empty.
	 */
	private String getTextFrom(View view) {
		if (view != null) {
			TextView inputText = null;

			if (view instanceof TextInputLayout) {
				inputText = ((TextInputLayout)view).getEditText();
			} else if (view instanceof TextView) {
				inputText = (TextView)view;
			}

			if (inputText != null) {
				return inputText.getText().toString().trim();
			}
		}
		return "";
	}
	
	public static FeedbackFragment newInstance() {
		FeedbackFragment f = new FeedbackFragment();
		f.setArguments(new Bundle());
		// Retained across configuration changes, so the fields, including the running task,
		// survive recreation.
		f.setRetainInstance(true);
		f.setSoftInputAdjust(true);
		return f;
	}

	// An empty e-mail is accepted, since the e-mail is optional
	private boolean isValidEmail(String email) {
		return TextUtils.isEmpty(email) || ValidationUtils.isValidEmail(email);
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}
	
	/**
	 * Builds the device name for the message: the manufacturer is dropped when the model already
	 * begins with it, so manufacturer "abc" with model "abc 5" gives "Abc 5", while "abc" with
	 * "X2" gives "Abc X2".
	 */
	protected String createDivider() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizeFirst(model);
		} else {
			return capitalizeFirst(manufacturer) + " " + model;
		}
	}
	
	/**
	 * Stops at the first failing field and marks it; a field's error is cleared only once it
	 * passes. When the e-mail field is absent, getTextFrom returns an empty string, which
	 * isValidEmail accepts, so that check passes.
	 */
	public void submitFeedback() {
		String feedback = getTextFrom(feedbackLayout);
		if (TextUtils.isEmpty(feedback)) {
			feedbackLayout.setError("Please enter your feedback");
			ViewUtils.highlightError(ViewUtils.ErrorType.Generic, feedbackLayout);
			return;
		}
		feedbackLayout.setErrorEnabled(false);
		
		String email = getTextFrom(emailLayout);
		if (!isValidEmail(email)) {
			emailLayout.setError("Invalid email entered");
			ViewUtils.highlightError(ViewUtils.ErrorType.Email, emailLayout);
			return;
		}
		if (emailLayout != null) {
			emailLayout.setErrorEnabled(false);
		}
		
		KeyboardUtils.hideKeyboard(emailLayout);
		feedbackTask = new FeedbackTask();
		// Feedback goes at index 0 and e-mail at index 1, the order doInBackground reads them in.
		feedbackTask.execute(new String[] { feedback, email });
	}
	
	@Override
	public void onStop() {
		super.onStop();
        // Cancelling on stop keeps a send from finishing and showing alerts while the fragment is
        // not visible; its progress dialog is closed now, while its window still exists.
        if (TaskUtils.cancelTask(feedbackTask, true) && feedbackTask.progressDialog != null) {
            feedbackTask.progressDialog.dismiss();
        }
	}
	
	@Override
	public int getPhoneThemeResId() {
		return -9999;
	}
	
	@Override
	public int getTabletThemeResId() {
		return -9999;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);
		if (view != null) {	
			View sendButton = view.findViewById(R.id.feedback_send_button);
			if (sendButton != null) {
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitFeedback();
					}
				});	
			}
			
			feedbackLayout = (TextInputLayout) view.findViewById(R.id.feedback_text_layout);
			
			// Shown only when configured; the device account e-mail is pre-filled only when it
			// passes isValidEmail.
			if (AppConfig.getInstance().getBoolean("mraAppFeedbackIncludeEmail")) {	
				emailLayout = (TextInputLayout) view.findViewById(R.id.feedback_email_layout);
				emailLayout.setVisibility(View.VISIBLE);
				if (emailLayout.getEditText() != null) {
					String deviceEmail = DeviceInfo.getAccountEmail();
					if (isValidEmail(deviceEmail)) {
						emailLayout.getEditText().setText(deviceEmail);
					}
				}
			}
		}
		return view;
	}

	@Override
	public int getTabId() {
		return 0;
	}

	class FeedbackTask extends AsyncTask<String, String, Boolean> {	
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.getDefault());
			// A fixed GMT-5 offset with no daylight-saving shift, so the submit time does not
			// depend on the device time zone.
			dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-5:00"));
			String submitDate = dateFormatter.format(new Date());

			try {
				FeedbackSender sender = new FeedbackSender();

				String emailFormat = "";
				// The trailing space lets "Submitted %son" read "Submitted by: x on ..." with an
				// e-mail and "Submitted on ..." without one.
				if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
					emailFormat = "by: " + params[1] + " ";
				}

				String message = String.format(Locale.getDefault(),
						"%s\nVersion: %s on %s, OS %s\nSubmitted %son %s",
						params[0], BaseApplication.getVersionName(), createDivider(), Integer.valueOf(Build.VERSION.SDK_INT), emailFormat, submitDate);
				Logger.log("Feedback = " + message);

				Thread.sleep(1000);
				return sender.sendFeedback(message);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (!success) {
				showErrorAlert(R.string.feedback_send_failed, false);
			} else {
				showAlert(R.string.feedback_sent_title, R.string.feedback_sent_message, true);
			}
		}

		@Override
		public void onPreExecute() {
			if (getActivity() != null) {
				progressDialog = ProgressDialog.show(getActivity(), "", getStringOrNull(R.string.feedback_sending));
			}
		}
	}

}
