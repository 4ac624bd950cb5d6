/*
 * Shows a sign-in form as a dialog fragment and signs the user in off the main thread. The login
 * button first runs validateInputs, then startLogin hands the email and password to a LoginTask,
 * which calls AuthUtils on a worker thread and reports back on the main thread. Success goes to
 * the LoginListener given through setLoginListener, while a failure shows an alert with the
 * exception's message. createContentView assigns the view fields and wires up the forgot-password
 * link, an email prefilled from the arguments, the optional title and the terms-of-use link; until
 * it runs those fields are null.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.auth.AuthUtils;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.links.TextLinkClickListener;

import java.io.IOException;

public class LoginFragment extends BaseDialogFragment {

    /**
     * Also returned by getScreenTitle as this screen's title.
     */
    public static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Assigned in createContentView from the inflated layout, and null before that or when the
     * layout lacks the id.
     */
    private TextView errorView;
    protected TextView emailField;
    protected TextView passwordField;
    private ProgressButton loginButton;

    /**
     * May stay null; every place that calls it checks for null first.
     */
    protected LoginListener listener;

    /**
     * Read by the LoginTask constructor, so a task gets whatever button exists when it is created.
     */
    protected ProgressButton getLoginButton() {
        return loginButton;
    }

    /**
     * onLoginSuccess and onNoChat are called from LoginTask.onPostExecute, and onForgotPassword
     * from the forgot-password click.
     */
    public interface LoginListener {

        void onNoChat(OnBoardingAction chatAction);

        void onForgotPassword();

        void onLoginSuccess();

    }

    /**
     * The outcome that doInBackground returns and that onPostExecute switches on.
     */
    private enum LoginState {
        BAD_CREDENTIALS,
        NO_CHAT,
        SUCCESS
    }

    /**
     * An AsyncTask instance can run only once, so each attempt builds a new task. The arguments
     * arrive as varargs: index 0 is the username and index 1 is the password.
     */
    protected void startLogin(CharSequence username, CharSequence password) {
        new LoginTask().execute(username, password);
    }

    /**
     * An inner class, so it reads the fragment's listener and calls getString and showAlertDialog
     * on the enclosing fragment.
     */
    class LoginTask extends AsyncTask<CharSequence, Void, LoginState> {

        private OnBoardingAction chatAction;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread.
         */
        private Exception error;

        private ProgressButton button;

        public LoginTask() {
            button = getLoginButton();
        } // end constructor

        @Override
        protected LoginState doInBackground(CharSequence... args) {
            LoginState result;

            try {
                String username = args[0].toString();
                String password = args[1].toString();
                AuthUtils.getInstance().login(username, password);
                result = LoginState.SUCCESS;
            } catch (IOException | AldeVexException ex) {
                this.error = ex;
                result = LoginState.BAD_CREDENTIALS;
            } //end catch

            return result;
        } // end doInBackground

        @Override
        public void onPreExecute() {
            button.setLoading(true, getString(R.string.SIGNING_IN));

            setEmailFieldVisible(false);
        } //end onPreExecute

        @Override
        public void onPostExecute(LoginState result) {

            // The loading state is cleared before the cancel check, so the button stops loading
            // either way.
            if (button != null) {
                button.setIsLoading(false);
            } // end if

            if (isCancelled()) {
                return;
            }//end if

            switch (result) {
                case SUCCESS:
                    if (listener != null) {
                        listener.onLoginSuccess();
                    } //end if
                    break;
                case BAD_CREDENTIALS:
                    String message;
                    // The shown text is the stored exception's own message; for example, an
                    // IOException whose message is "timeout" shows "timeout" in the alert.
                    if (error instanceof AldeVexException || error instanceof IOException) {
                        message = error.getMessage();
                    } else {
                        message = "The email and password didn't match an account. Please try again.";
                    }
                    showAlertDialog("Oh no!", message, false);
                    // Brings the email field back after onPreExecute hid it, so the user can
                    // correct it.
                    setEmailFieldVisible(true);
                    break;
                case NO_CHAT:
                    if (listener != null) {
                        listener.onNoChat(chatAction);
                    } //end if
                    break;
            } //end switch

        } //end onPostExecute
    } //end LoginTask

    public void setEmailFieldVisible(boolean visible) {
        // Uses ViewUtils' visibility animation with a delay argument of 0.
        ViewUtils.animateVisibility(getActivity(), emailField, visible, 0);
    } //end setEmailFieldVisible

    public void setLoginListener(LoginListener loginListener) {
        listener = loginListener;
    } //end setLoginListener

    protected boolean validateInputs() {
        boolean inputsValid = false;

        if (emailField != null && passwordField != null) {
            boolean emailFieldEmpty = TextUtils.isEmpty(emailField.getText());
            boolean passwordFieldEmpty = TextUtils.isEmpty(passwordField.getText());

            if (emailFieldEmpty || passwordFieldEmpty) {
                if (emailFieldEmpty && passwordFieldEmpty) {
                    ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorView, emailField, passwordField);
                    ViewUtils.showErrorMessage("ENTER AN EMAIL AND PASSWORD", errorView, emailField, passwordField);
                } else if (emailFieldEmpty) {
                    ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorView, emailField);
                    ViewUtils.showErrorMessage("ENTER AN EMAIL", errorView, emailField);
                } else if (passwordFieldEmpty) {
                    ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorView, passwordField);
                    ViewUtils.showErrorMessage("ENTER A PASSWORD", errorView, passwordField);
                } //end if
            } else {
                inputsValid = true;
            } //end if
        } //end if

        return inputsValid;
    } //end validateInputs

    public void setEmail(String username) {
        if (emailField != null) {
            // Moving focus to the password afterwards lets the user go straight to typing it.
            emailField.setText(username);
        } //end if
        if (passwordField != null) {
            passwordField.requestFocus();
        } //end if
    } //end setEmail

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Starts with the email field shown, through the same animation that a login attempt uses
        // to hide it.
        setEmailFieldVisible(true);
    } //end onViewCreated

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View contentView = inflater.inflate(R.layout.view_sign_in, container, false);

        if (contentView != null) {

            // error view and input fields
            errorView = contentView.findViewById(R.id.error_message);
            emailField = contentView.findViewById(R.id.email);
            passwordField = contentView.findViewById(R.id.password);

            // forgot password
            View forgotButton = contentView.findViewById(R.id.forgot_password);
            if (forgotButton != null) {
                // The extra_hideForgotPassword argument removes the link instead of wiring its
                // click.
                if (getArguments() != null && getArguments().getBoolean("extra_hideForgotPassword")) {
                    forgotButton.setVisibility(View.GONE);
                } else {
                    forgotButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onForgotPassword();
                            }//end if
                        }//end onClick
                    });// end OnClickListener
                } //end if
            } //end if

            // login button
            loginButton = contentView.findViewById(R.id.login_button);
            if (loginButton != null) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // validateInputs already returns false when either field is null, so
                        // passwordField is non-null by the time it is read.
                        if (validateInputs() && emailField != null) {
                            CharSequence username = emailField.getText();
                            CharSequence password = passwordField.getText();

                            startLogin(username, password);
                        } //end if
                    } // end onClick
                }); //end OnClickListener
            } // end if

            if (getArguments() != null) {
                String username = getArguments().getString("username");
                setEmail(username);
                // Shows the message on errorView alone, without the error state that
                // validateInputs sets on the fields.
                if (getArguments().getBoolean("extra_showErrorMessage")) {
                    ViewUtils.showErrorMessage("Email and/or password not correct", errorView);
                } //end if
            }

            // The title is only shown when the arguments ask for it.
            TextView loginTitle = contentView.findViewById(R.id.login_title);

            // The title shows only when extra_showTitle is present and true; a missing key or
            // false hides it.
            if (getArguments() != null && getArguments().containsKey("extra_showTitle")) {
                boolean shouldShowLoginTitle = getArguments().getBoolean("extra_showTitle");

                if (shouldShowLoginTitle) {
                    loginTitle.setVisibility(View.VISIBLE);
                } else {
                    loginTitle.setVisibility(View.GONE);
                }
            } else {
                loginTitle.setVisibility(View.GONE);
            } //end if

            TextView termsView = contentView.findViewById(R.id.terms_of_use);

            AppConfig conf = AppConfig.getInstance();
            // A null URL hides the terms text entirely.
            String url = conf.getString("mraTermsOfUseUrl");
            final String appName = conf.getAppName();

            if (termsView != null) {
                if (url != null) {

                    // Clicking a link in the terms text opens ListingDetailsActionActivity with a
                    // WidgetActionEvent wrapping the clicked URL.
                    termsView.setText(ViewUtils.linkifyText(getString(R.string.TERMS_OF_USE_TEXT, appName, url), new TextLinkClickListener() {
                        @Override
                        public void onLinkClick(String url) {
                            Intent i = new Intent(getActivity(), ListingDetailsActionActivity.class);
                            i.putExtra("widgetAction", new WidgetActionEvent(new Action(url)));
                            startActivity(i);
                        } //end onLinkClick
                    }));
                    // Without LinkMovementMethod the link spans in a TextView do not receive
                    // clicks.
                    termsView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    termsView.setVisibility(View.GONE);
                } //end if
            } // endif
        } // end if

        return contentView;
    }// end createContentView

    @Override
    public String getScreenTitle() {
        return TAG;
    } //end getScreenTitle

    @Override
    public int getTabId() {
        return R.string.LOGIN;
    } //end getTabId

} // end LoginFragment
