/*
 * Runs a login form that checks input, sends login and password-reset requests on background
 * AsyncTasks, and reports success to a DialogResultListener or as a UserAccountEvent.
 * createContentView prefills email and, when a password is required, the password from shared
 * preferences, then wires the login, register and forgot-password buttons. While either task runs
 * it disables the other task's button, and it restores that button in onPostExecute; onStop
 * cancels both tasks. passwordRequired is shared by the form and LoginTask: a server error of type
 * 1 turns it on and reveals the password field, so the next attempt sends a password.
 */
package com.aldevex.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ForgotPasswordApi;
import com.aldevex.http.LoginApi;
import com.aldevex.models.Login;
import com.aldevex.security.exceptions.NotAuthenticatedException;
import com.aldevex.session.DeviceInfo;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ValidationUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.dialog.DialogResultListener;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

import timber.log.Timber;

public class LoginFragment2 extends BaseDialogFragment{

    public static final String TAG = LoginFragment2.class.getSimpleName();
    protected ProgressButton loginButton;
    protected ProgressButton forgotPasswordButton;
    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;
    /**
     * Starts true. createContentView sets it from the "mraPasswordNotRequired" config, and
     * LoginTask forces it back to true on error type 1. It is passed to LoginApi.login and decides
     * whether validatePassword accepts an empty value.
     */
    protected boolean passwordRequired = true;
    /**
     * The most recently started tasks, kept so onStop can cancel them.
     */
    protected LoginTask loginTask;
    protected ForgotPasswordTask forgotPasswordTask;
    /**
     * When set, a successful login goes to this listener instead of posting a UserAccountEvent,
     * and the register button is hidden.
     */
    protected DialogResultListener callback;
    /**
     * Kept so onLoginSuccess can hide the keyboard after the view has been built.
     */
    protected View rootView;

    public static LoginFragment2 newInstance(){
        return newInstanceWithCallback(null);
    }

    /**
     * With a null callback this returns a plain fragment with empty arguments, not retained and
     * not in alert mode. With a callback, alert mode hides the alert-only view and makes
     * onLoginSuccess dismiss the dialog.
     */
    public static LoginFragment2 newInstanceWithCallback(DialogResultListener callback){
        LoginFragment2 frag = new LoginFragment2();
        frag.setArguments(new Bundle());
        if(callback != null){
            frag.setCallback(callback);
            // if we have a callback then this fragment will be recreated when the activity is recreated
            // (eg. when a configuration parameter changes, e.g. the screen is rotated)
            // but we still need to be able to access the callback object so set retain instance state
            // to true
            frag.setRetainInstance(true);
            frag.setAlertDialogMode(true); // mark as alert
        }
        return frag;
    }

    /**
     * Returns false whenever emailLayout is null, even for a valid address. On an invalid address
     * it shows errorText and plays the error animation.
     */
    private boolean validateEmail(String value, String errorText){
        if(emailLayout != null) {
            if(ValidationUtils.isValidEmail(value)) {
                emailLayout.setErrorEnabled(false);
                return true;
            }
            else {
                emailLayout.setError(errorText);
                ViewUtils.animateError(ViewUtils.ErrorType.Generic, emailLayout);
            }
        }
        return false;
    }

    /**
     * If no password is required, any value passes. If one is required, any non-empty value
     * passes; for example, "" shows the error and returns false. A null passwordLayout always
     * returns false.
     */
    private boolean validatePassword(String value){
        if (passwordLayout != null) {
            if (passwordRequired) {
                boolean isValid = !TextUtils.isEmpty(value);
                if (isValid) {
                    passwordLayout.setErrorEnabled(false);
                    return true;
                } else {
                    passwordLayout.setError("Invalid password entered");
                    ViewUtils.animateError(ViewUtils.ErrorType.Generic, passwordLayout);
                }
            }else{
                passwordLayout.setErrorEnabled(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getPhoneThemeResId() {
        return IdRes.loginThemeId;
    }

    /**
     * Uses the "email" key first and falls back to "username" when email is missing or empty.
     * Returns "" if neither key is stored.
     */
    protected String getSavedEmail(SharedPreferences prefs){
        String email = prefs.getString("email", "");
        if(TextUtils.isEmpty(email)){
            email = prefs.getString("username", "");
        }
        return email;
    }

    /**
     * Returns "" for a null view or null text, so callers never receive null.
     */
    protected String getTextOrEmpty(TextView tv){
        if(tv != null){
            CharSequence text = tv.getText();
            if(text != null){
                return text.toString();
            }
        }
        return "";
    }


    /**
     * The reset page opens when "mraWebPasswordResetUrl" is configured; otherwise the email is
     * validated and ForgotPasswordTask starts. The button's visibility depends on a different key,
     * "mraForgotPasswordUrl", set in createContentView.
     */
    protected void onForgotPasswordClick(View v){
        // Open reset password page if available
        String resetUrl = AppConfig.getInstance().getString("mraWebPasswordResetUrl");
        if(resetUrl != null){
            // The result listener is registered before the page is shown, so the reset page's
            // result reaches this fragment.
            ResetPasswordWebFragment.setFragmentResultListener(this);

            ResetPasswordWebFragment frag = ResetPasswordWebFragment.Companion.newInstance(resetUrl);
            FragmentNavigator.showWithTransition(requireActivity().getSupportFragmentManager(),frag);
        }
        else{
            //Basic/classic reset password flow
            KeyboardUtils.hideKeyboard(v);
            // emailLayout is dereferenced directly, so this click can only arrive after
            // createContentView has bound it.
            String email = getTextOrEmpty(emailLayout.getEditText());
            if(validateEmail(email, "Enter the email associated with your account"))
            {
                forgotPasswordTask = new ForgotPasswordTask();
                forgotPasswordTask.execute(email);
            }
        }
    }

    /**
     * Only the password is validated here; the email text is sent as typed.
     */
    protected void onLoginClick(View v){
        
        String email = getTextOrEmpty(emailLayout.getEditText());
        String password = getTextOrEmpty(passwordLayout.getEditText());

        // When passwordRequired is false, validation passes and an empty password is sent, which
        // is how the password-less first step works.
        if(validatePassword(password))
        {
            loginTask = new LoginTask();
            loginTask.execute(email, password);
        }
    }

    /**
     * Either the callback or the LOGIN event is used, never both. The dialog closes only in alert
     * mode.
     */
    protected void onLoginSuccess(){
        KeyboardUtils.hideKeyboard(rootView);
        if(passwordLayout.getEditText() != null){
            passwordLayout.getEditText().setText(""); //clear password value in case we get logged out again we dont want to populate it again
        }
        if(this.callback != null){
            this.callback.onResult(false, false);
        }else{
            EventBusManager.post(new UserAccountEvent(UserAccountEvent.UserAccountAction.LOGIN, UserAccountEvent.UserAccountResult.SUCCESSFUL));
        }
        if(isAlertDialog()){
            dismissOrGoBack();
        }
    }

    protected void showPasswordField(){
        if(passwordLayout != null){
            passwordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null on success, a NotAuthenticatedException to ask for a password, or an
     * AldeVexException whose message is shown to the user.
     */
    class LoginTask extends AsyncTask<String, Void, Exception>{

        /**
         * Reads the fragment's button fields each time it is called, so buttons that were never
         * bound are skipped.
         */
        private void setLoading(boolean loading){
            ProgressButton button = loginButton;
            if(button != null){
                if(loading){
                    button.setLoading(true, "Checking Credentials...");
                }else{
                    button.setIsLoading(false);
                }
            }

            ProgressButton forgotButton = forgotPasswordButton;
            if(forgotButton != null){
                forgotButton.setEnabled(!loading);
            }
        }
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Exception doInBackground(String... strings) {
            // strings[0] is the email and strings[1] the password, in the order onLoginClick
            // passes them.
            LoginApi api = new LoginApi();
            Exception exception = null;
            try {
                String user = strings[0];
                String pass = strings[1];
                Login login = api.login(user, pass, passwordRequired);
                String status = login.getStatus();
                // A null status is treated as a failed login and clears the logged-in flag.
                if(status == null){
                    DeviceInfo.setLoggedIn(false);
                    exception = new AldeVexException(getStringOrNull(R.string.str_invalid_login));
                }
                else if("error".equals(status)){
                    // Error type 1 means the server wants a password: passwordRequired is set from
                    // this background thread and onPostExecute reveals the field. Any other error
                    // type logs the device out and shows the generic login error.
                    if(login.getErrorType() == 1){
                        passwordRequired = true;
                        exception = new NotAuthenticatedException("Password needed");
                    }
                    else {
                        DeviceInfo.setLoggedIn(false);
                        exception = new AldeVexException(getStringOrNull(R.string.err_login_error));
                    }
                }
                else if("success".equals(status)){
                    // On success the credentials and login result are saved. If "mraEnableChat" is
                    // set, the device registers for push, and the listener routes SUCCESS and
                    // ERROR to PushNotificationManager while other results are ignored. A status
                    // other than null, "error" or "success" leaves exception null, so
                    // onPostExecute takes the success path.
                    boolean loggedIn = true;
                    DeviceInfo.saveLogin(user, pass, login, loggedIn);
                    if(AppConfig.getInstance().getBoolean("mraEnableChat")) {
                        // register for push notifications
                        FcmRegisterDeviceTask.ResultListener resultListener = new FcmRegisterDeviceTask.ResultListener() {
                            @Override
                            public void onResult(FcmRegisterDeviceTask.Result result, String resultText) {
                                switch(result){
                                    case SUCCESS:
                                        PushNotificationManager.handleSuccess();
                                        break;
                                    case ERROR:
                                        PushNotificationManager.handleError();
                                        break;
                                }
                            }
                        };
                        FcmRegisterDeviceTask.register(resultListener, true);
                    }
                    HsAnalytics.trackEvent("account", "login");
                }

            } catch (IOException |AldeVexException e) {
                // Only IOException and AldeVexException are mapped to the invalid-login message;
                // other exceptions are not caught here.
                exception = new AldeVexException(getStringOrNull(R.string.str_invalid_login));
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {

            // Loading state is cleared before the result is handled, so both buttons are usable
            // again whatever the outcome.
            setLoading(false);
            if(exception != null){
                // A password request shows the password field with no error message.
                if(exception instanceof NotAuthenticatedException){
                    //show the password field
                    showPasswordField();
                }else{
                    showErrorMessage(exception.getMessage(), false);
                }
            }
            else {
                onLoginSuccess();
            }
        }
    }

    /**
     * Returns the API's answer, or false after logging any exception it throws.
     */
    class ForgotPasswordTask extends AsyncTask<String, Void, Boolean>{
        private void setLoading(boolean loading){
            ProgressButton button = forgotPasswordButton;
            if(button != null){
                if(loading){
                    button.setLoading(true, "Checking account...");
                }else{
                    button.setIsLoading(false);
                }
            }
            ProgressButton lButton = loginButton;
            if(lButton != null){
                lButton.setEnabled(!loading);
            }
        }
        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try{
                ForgotPasswordApi api = new ForgotPasswordApi();
                return api.sendReset(strings[0]);
            }catch(Exception http){
                Timber.e(http, "Exception in sending forgotten password: ");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setLoading(false);
            // Both outcomes appear in an alert under the same title; only the message differs.
            int msgResId = success ? R.string.password_reset_sent : R.string.password_reset_error;
            showAlertDialog(getStringOrNull(R.string.title_password_reset), getStringOrNull(msgResId), false);
        }
    }

    /**
     * Posts the REGISTER action and registers this fragment for RegistrationWebFragment results;
     * it opens no page itself.
     */
    protected void onRegisterClick(View v){
        EventBusManager.post(UserAccountEvent.UserAccountAction.REGISTER);
        RegistrationWebFragment.setFragmentResultListener(this);
    }

    /**
     * emailLayout is dereferenced directly, so this must be called after createContentView.
     */
    public void setEmail(String email){
        EditText emailField = emailLayout.getEditText();
        if (emailField != null){
            emailField.setText(email);
        }
    }

    public void setCallback(DialogResultListener callback){
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels any login or reset task still running once the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        TaskUtils.cancelTask(loginTask, true);
        TaskUtils.cancelTask(forgotPasswordTask, true);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login2 , container, false);

        if(rootView != null) {
            AppConfig config = AppConfig.getInstance();
            SharedPreferences prefs = BaseApplication.getPreferences();

            // In alert mode the view with id alertOnlyView is hidden.
            if(isAlertDialog()){
                View alertOnlyView = rootView.findViewById(IdRes.alertOnlyView);
                if(alertOnlyView != null){
                    alertOnlyView.setVisibility(View.GONE);
                }
            }

            emailLayout = (TextInputLayout)rootView.findViewById(IdRes.emailInputLayout);
            TextView emailField = (TextView) rootView.findViewById(IdRes.emailField);
            if(emailField != null){
                emailField.setText(getSavedEmail(prefs));
            }

            passwordLayout = (TextInputLayout)rootView.findViewById(IdRes.passwordInputLayout);
            TextView passwordField =(TextView) rootView.findViewById(IdRes.passwordField);
            if(passwordField != null) {
                // The config is read only when the password field exists, and passwordLayout is
                // then assumed to be bound too.
                passwordRequired = !config.getBoolean("mraPasswordNotRequired");
                if(!passwordRequired) {
                    passwordLayout.setVisibility(View.GONE);
                    passwordField.setText("");
                } else {
                    passwordField.setText(prefs.getString("password", ""));
                }
            }

            loginButton = (ProgressButton) rootView.findViewById(IdRes.loginButton);

            if(loginButton != null) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLoginClick(v);
                    }
                });
            }

            View registerButton = rootView.findViewById(IdRes.registerButton);
            if(registerButton != null){
                // The register button is hidden whenever a callback is set.
                registerButton.setVisibility(callback != null ? View.GONE : View.VISIBLE);
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRegisterClick(v);
                    }
                });
            }

            String forgotPasswordUrl =  config.getString("mraForgotPasswordUrl");
            forgotPasswordButton = (ProgressButton)rootView.findViewById(IdRes.forgotPasswordButton);
            if(forgotPasswordButton != null) {
                // The button is shown only when "mraForgotPasswordUrl" is configured.
                forgotPasswordButton.setVisibility(forgotPasswordUrl == null ? View.GONE : View.VISIBLE);
                forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onForgotPasswordClick(v);
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public int getTabId(){
        return R.string.tabNavigateAlerts;
    }
}
