/*
 * A login dialog fragment: it shows username and password fields, runs a background LoginTask that
 * calls ApiManager.login, and reports the outcome through the ErrorHandler callback. When a
 * session username exists, that username is filled in and locked. A successful result starts the
 * session and stores the password. It then offers fingerprint unlock, opens PinFragment or marks
 * the session unlocked, calls callback.onRetry and closes the dialog. A failure clears the session
 * and shows an error under the password field. Because the fragment is retained, a task still
 * running when the view is rebuilt is attached again to the new button.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.models.AgentInfo;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.TextLinkSpan;
import com.aldevex.auth.ErrorHandler;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.apis.ApiManager;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.auth.security.FingerprintHelper;
import com.aldevex.util.KeyboardUtils;

import java.io.IOException;

public class LoginFragment4 extends BaseDialogFragment {

	public static final String TAG = LoginFragment4.class.getSimpleName();

	protected View rootView;
	protected LoginTask loginTask;
	protected ErrorHandler callback; // listener for login event

	/**
	 * setRetainInstance(true) keeps this instance and its loginTask across configuration changes,
	 * which createContentView relies on to rebind a running task to the newly inflated button.
	 */
	public static LoginFragment4 newInstance(ErrorHandler callback) {
		LoginFragment4 orderList = new LoginFragment4();
		orderList.setSoftInputAdjust(true);
		orderList.setAlertDialogMode(true);
		orderList.setRetainInstance(true);
		orderList.setCallback(callback);
		return orderList;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		return ResourceIds2.loginTitle;
	}

	/**
	 * Returns null for a missing view or one that is not a TextView, so onClick treats it like
	 * empty input and starts no task.
	 */
	protected String getTextValue(View editText) {
		if (editText == null || !(editText instanceof TextView)) {
			return null;
		}
		return ((TextView) editText).getText().toString();
	}

	public void setCallback(ErrorHandler callback) {
		this.callback = callback;
	}

	/**
	 * Does nothing if the view was not created or either view is missing. Otherwise it clears the
	 * password so the user must retype it. A null message falls back to the generic text, which
	 * covers an IOException, where doInBackground leaves errorMessage unset.
	 */
	protected void showError(String message) {
		if (rootView == null) {
			return;
		}
		TextView passwordView = (TextView) rootView.findViewById(IdRes.passwordInput);
		TextView errorView = (TextView) rootView.findViewById(IdRes.errorText);
		if (errorView == null || passwordView == null) {
			return;
		}
		passwordView.setText("");
		if (message == null) {
			message = "Incorrect password";
		}
		ViewUtils.setErrorText(message, errorView);
		ViewUtils.highlightError(ViewUtils.ErrorType.Generic, errorView, passwordView);
	}

	// notify callback if activity was canceled (for example, via back button)
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callback != null) {
			callback.onRefresh();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(ResourceIds.loginLayout, container, false);
		if (rootView == null) {
			return rootView;
		}

		// set username (if not empty)
		String user = SessionManager.getUsername();
		final EditText usernameField = (EditText) rootView.findViewById(IdRes.usernameInput);
		if (usernameField != null && !TextUtils.isEmpty(user)) {
			usernameField.setText(user);
			usernameField.setEnabled(false);
		}

		// listen for login button clicked
		final EditText passwordField = (EditText) rootView.findViewById(IdRes.passwordInput);
		final ProgressButton loginButton = (ProgressButton) rootView.findViewById(IdRes.loginButton);
		if (loginButton != null) {
			// A task from the previous view may still be running; pointing it at this button lets
			// onPostExecute stop the right spinner, and the progress is shown again because a
			// freshly inflated button starts idle.
			if (TaskUtils.isRunning(loginTask, false)) {
				loginTask.button = loginButton;
				loginButton.showProgress(true, "Checking credentials...");
			}
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String username = getTextValue(usernameField);
					String password = getTextValue(passwordField);
					// With either field empty the click is ignored and no error is shown.
					if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
						return;
					}
					// Each valid click starts a new task and replaces the loginTask reference.
					loginTask = new LoginTask(loginButton);
					loginTask.execute(username, password);
				}
			});
		}

		// set the link to terms of use (only show if url was specified)
		TextView tosView = (TextView) rootView.findViewById(IdRes.termsOfUseText);
		String tosUrl = AppConfig.getInstance().getString("mraTermsOfUseUrl");
		String agencyName = AppConfig.getInstance().getAgencyName();
		if (tosView != null) {
			// Without a configured terms URL the text is hidden; otherwise tapping the link opens
			// ListingDetailsActionActivity with the URL wrapped in an Action.
			if (tosUrl != null) {
				CharSequence formattedString = ViewUtils.buildLinkedText(getString(ResourceIds2.termsOfUseFormat, agencyName, tosUrl), new TextLinkSpan.LinkClickListener() {
					@Override
					public void onLinkClick(String url) {
						Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
						intent.putExtra("widgetAction", new WidgetActionEvent(new Action(url)));
						startActivity(intent);
					}
				});
				tosView.setText(formattedString);
				tosView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				tosView.setVisibility(View.GONE);
			}
		}

		return rootView;
	}

	class LoginTask extends AsyncTask<String, Void, AgentInfo> {

		/**
		 * Not final, because createContentView swaps in the new button after the view is
		 * recreated.
		 */
		private ProgressButton button;
		private String username;
		private String password;
		private String errorMessage;

		public LoginTask(ProgressButton button) {
			this.button = button;
		}

		@Override
		protected AgentInfo doInBackground(String... params) {
			try {
				username = params[0];
				password = params[1];
				return ApiManager.getInstance().login(username, password);
			} catch (UnauthorizedException ex) {
				errorMessage = "Incorrect password";
				ex.printStackTrace();
			} catch (AldeVexException ex) {
				errorMessage = ex.getMessage();
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (button != null) {
				button.showProgress(true, "Checking credentials...");
			}
		}

		@Override
		protected void onPostExecute(AgentInfo results) {
			if (button != null) {
				button.setIsLoading(false);
			}
			// A non-null result still fails when its agent ID is the string "0", so an agent with
			// ID "0" goes to the error branch.
			boolean success = (results != null && (!"0".equals(results.getAgentID())));
			if (success) {
				KeyboardUtils.hideKeyboard(rootView); // dismiss keyboard


				// update the saved credentials
				SessionManager.startSession();
				SessionManager.getInstance().setPassword(password);

				// possibly send user to pin entry fragment
				boolean showedFingerPrompt = SessionManager.isFingerprintPrompted();
				boolean hasPinSet = SessionManager.hasPin();
				// Only one branch runs. The first, on API 23+ with fingerprint hardware available
				// and not yet offered, records the prompt and notifies without calling
				// setUnlocked. The second shows PinFragment when no PIN exists. The third marks
				// the session unlocked.
				if (!showedFingerPrompt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						FingerprintHelper.isAvailable()) {
					SessionManager.setFingerprintPrompted();
					SessionManager.notifyUnlocked(); // fingerprint may be available
				} else if (!hasPinSet) {
					PinFragment pinEntry = PinFragment.newInstance(null);
					FragmentNavigator.show(getFragmentManager(), pinEntry);
				} else {
					SessionManager.setUnlocked(true);
					SessionManager.notifyUnlocked();
				}

				// Runs after whichever unlock branch was taken and before the dialog closes.
				if (callback != null) {
					callback.onRetry();
				}
				LoginFragment4.this.dismissOrGoBack();
			} else {
				// The session is cleared before the error appears, so a failed attempt leaves no
				// partly started session behind.
				SessionManager.clearSession();
				showError(errorMessage);
			}
		}
	}
}
