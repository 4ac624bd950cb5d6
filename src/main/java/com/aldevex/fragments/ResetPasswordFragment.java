/*
 * Collects an email address, checks its format and sends a password reset request on an AsyncTask.
 * The dialog then either cross-fades to a success panel or shows the server's error in an alert.
 * The submit handler cancels any previous task before starting a new one, and the task's callbacks
 * clear the shared requestTask field when they end. A title is shown only when the factory's
 * showTitle argument is true.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.client.ApiClient;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

public class ResetPasswordFragment extends BaseDialogFragment {

    public static final String TAG = ResetPasswordFragment.class.getSimpleName();

    protected TextView emailField;
    protected ProgressButton submitButton;

    protected ResetRequestTask requestTask;

    private View rootPanel;
    private View successPanel;
    private TextView errorLabel;

    public static ResetPasswordFragment newInstance(boolean showTitle) {
        final ResetPasswordFragment f = new ResetPasswordFragment();
        Bundle b = new Bundle();
        b.putBoolean("showTitle", showTitle);
        f.setArguments(b);
        return f;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Swaps the panels in either direction with a cross-fade; does nothing before the view is
     * created.
     */
    public void showSuccess(boolean success) {
        if(rootPanel != null && successPanel != null) {
            if(success) {
                ViewUtils.crossFade(rootPanel, successPanel);
            } else {
                ViewUtils.crossFade(successPanel, rootPanel);
            }
        }
    }

    /**
     * A missing email field counts as valid. On a bad address the field and error label are marked
     * and a fixed message is shown, and the false result stops the submit.
     */
    protected boolean validateEmail() {

        if (emailField != null && !ViewUtils.isValidEmail(emailField.getText())) {
            ViewUtils.markInvalid(ViewUtils.ErrorType.Email, errorLabel, emailField);
            String message = "ENTER A VALID EMAIL";
            ViewUtils.showError(message, errorLabel, emailField);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the fragment instance that holds requestTask is kept across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the keyboard on the email field once the view exists; onPreExecute hides it again.
        ViewUtils.setKeyboardVisible(getActivity(), emailField, true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_reset_password, container, false);
        if(root != null) {
            rootPanel = root.findViewById(R.id.reset_form_panel);
            successPanel = root.findViewById(R.id.reset_success_panel);
            errorLabel = (TextView) root.findViewById(R.id.email_error_label);

            emailField = (TextView) root.findViewById(R.id.email_field);

            submitButton = (ProgressButton) root.findViewById(R.id.submit_button);
            if(submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The previous task is cancelled with interruption before it is replaced,
                        // so its onCancelled finds another task in the field and leaves it alone.
                        if (validateEmail()) {
                            if (requestTask != null) {
                                requestTask.cancel(true);
                            }
                            requestTask = new ResetRequestTask();
                            requestTask.execute(emailField.getText());
                        }
                    }
                });
            }
            TextView title = (TextView) root.findViewById(R.id.reset_title);
            // A missing argument or key hides the title the same way false does.
            if(getArguments() != null && getArguments().containsKey("showTitle")) {
                if(getArguments().getBoolean("showTitle")) {
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setVisibility(View.GONE);
                }
            } else {
                title.setVisibility(View.GONE);
            }
        }
        return root;
    }

    @Override
    public int getTabId() {
        return 0;
    }

    class ResetRequestTask extends AsyncTask<CharSequence, Void, ResponseStatus> {

        @Override
        protected ResponseStatus doInBackground(CharSequence... params) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
                return ApiClient.getInstance().requestPasswordReset(String.valueOf(params[0]));
        }

        @Override
        public void onPostExecute(ResponseStatus status) {
            if(submitButton != null) {
                submitButton.setIsLoading(false);
            }
            if (isCancelled()) {
            } else if (status == null) {
            } else {
                if ("success".equalsIgnoreCase(status.getStatus())) {
                    showSuccess(true);
                } else {
                    String message = status.getError();
                    if (TextUtils.isEmpty(message)) {
                        message = status.getMessage();
                    }
                    String title = status.getErrorTitle();
                    showAlertDialog(title, message, false);
                }
            }

            // Cleared unconditionally here; a cancelled task goes through onCancelled instead of
            // this method, so this clears the current task.
            requestTask = null;
        }

        @Override
        public void onCancelled() {
            if (requestTask == this) {
                requestTask = null;
            }
        }

        @Override
        public void onPreExecute() {
            if(getActivity() != null) {
                submitButton.showProgress(true, "Requesting reset...");
                ViewUtils.setKeyboardVisible(getActivity(), submitButton, false);
            }
        }
    }

}
