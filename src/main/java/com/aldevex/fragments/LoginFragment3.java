/*
 * Shows a login form configured from a JSON object that newInstance copies into the fragment
 * arguments: title, hint, labels, a prefilled username and an error message. createContentView
 * applies those arguments to the views and wires the login button to run validateInputs and then
 * submitLogin. It also builds a terms-of-use link from the app configuration. submitLogin puts the
 * button into its loading state and hands the credentials to the LoginListener. The button stays
 * loading until the owner calls hideProgress.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.config.AppConfig;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.TextLinkSpan;

public class LoginFragment3 extends BaseDialogFragment {

    public static final String TAG = LoginFragment3.class.getSimpleName();
    protected ProgressButton loginButton;
    protected TextView usernameField;
    protected TextView passwordField;
    private TextView errorText;

    /**
     * Set through setLoginListener. It receives the username and password as strings once
     * validation passes.
     */
    public interface LoginListener {
        void onLogin(String username, String password);
    }

    private LoginListener loginListener;

    /**
     * Copies seven optional string settings from the config into a Bundle under the same keys. A
     * key that is absent or JSON null is left out, and a null config gives an empty Bundle.
     */
    protected static Bundle buildArguments(JsonObject configObj) {
        Bundle args = new Bundle();
        if (configObj != null) {
            if (configObj.has("hint-text")) {
                JsonElement elem = configObj.get("hint-text");
                if (!elem.isJsonNull()) {
                    args.putString("hint-text", elem.getAsString());
                }
            }
            if (configObj.has("password-label")) {
                JsonElement elem = configObj.get("password-label");
                if (!elem.isJsonNull()) {
                    args.putString("password-label", elem.getAsString());
                }
            }
            if (configObj.has("username-label")) {
                JsonElement elem = configObj.get("username-label");
                if (!elem.isJsonNull()) {
                    args.putString("username-label", elem.getAsString());
                }
            }
            if (configObj.has("username")) {
                JsonElement elem = configObj.get("username");
                if (!elem.isJsonNull()) {
                    args.putString("username", elem.getAsString());
                }
            }
            if (configObj.has("log-in-label")) {
                JsonElement elem = configObj.get("log-in-label");
                if (!elem.isJsonNull()) {
                    args.putString("log-in-label", elem.getAsString());
                }
            }
            if (configObj.has("title")) {
                JsonElement elem = configObj.get("title");
                if (!elem.isJsonNull()) {
                    args.putString("title", elem.getAsString());
                }
            }
            if (configObj.has("error-message")) {
                JsonElement elem = configObj.get("error-message");
                if (!elem.isJsonNull()) {
                    args.putString("error-message", elem.getAsString());
                }
            }
        }
        return args;
    }

    /**
     * Returns "" for a key missing from the arguments and null only when there are no arguments.
     * Callers test with TextUtils.isEmpty, which treats both as unset.
     */
    private String getArgument(String key) {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(key, "");
        }
        return null;
    }

    public static LoginFragment3 newInstance(JsonObject config) {
        LoginFragment3 fragment = new LoginFragment3();

        // configure arguments
        Bundle args = buildArguments(config);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Does nothing once the view is gone. Otherwise the button shows the in-progress text, and
     * nothing here resets it.
     */
    void submitLogin(CharSequence username, CharSequence password) {
        View v = getView();
        if (v == null) {
            return;
        }
        if (loginButton != null) {
            loginButton.setLoading(true, getString(ResourceIds2.loginInProgress));
        }
        if (loginListener != null) {
            loginListener.onLogin(username.toString(), password.toString());
        }
    }

    /**
     * Takes the button out of its loading state; submitLogin never does this itself.
     */
    public void hideProgress() {
        if (loginButton != null) {
            loginButton.setLoading(false, null);
        }
    }

    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }

    /**
     * Hides the soft keyboard through the password field.
     */
    public void updateKeyboard() {

        ViewUtils.setKeyboardVisible(getActivity(), passwordField, false, 0l);

    }

    /**
     * Returns true without checking when either field is missing, so a click then submits.
     * Messages name the missing input using the field hints in upper case, with fallback words
     * when a hint is empty.
     */
    boolean validateInputs() {

        if (usernameField == null || passwordField == null) {
            return true;
        }

        CharSequence username = usernameField.getText();
        CharSequence password = passwordField.getText();

        String usernameHint = usernameField.getHint().toString().toUpperCase();
        if (TextUtils.isEmpty(usernameHint)) {
            usernameHint = "MLS ID";
        }

        // The fallback is used as written, so it stays lowercase. An empty password with hint
        // "Password" gives "Enter a PASSWORD"; with an empty hint, it gives "Enter a password".
        String passwordHint = passwordField.getHint().toString().toUpperCase();
        if (TextUtils.isEmpty(passwordHint)) {
            passwordHint = "password";
        }

        // Both fields are marked, but the single message is anchored to the username field. With
        // an empty username hint and password hint "Password", it reads "Enter your MLS ID and
        // PASSWORD".
        if (TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
            String msg = String.format("Enter your %s and %s", usernameHint, passwordHint);
            ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorText, usernameField);
            ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorText, passwordField);
            ViewUtils.showError(msg, errorText, usernameField);
            return false;
        } else if (TextUtils.isEmpty(username)) {
            String msg = String.format("Enter your %s", usernameHint);
            ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorText, usernameField);
            ViewUtils.showError(msg, errorText, usernameField);
            return false;
        } else if (TextUtils.isEmpty(password)) {
            String msg = String.format("Enter a %s", passwordHint);
            ViewUtils.setErrorState(ViewUtils.ErrorType.Generic, errorText, passwordField);
            ViewUtils.showError(msg, errorText, passwordField);
            return false;
        }
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIds.loginForm, container, false);
        if (v != null) {

            // Each optional setting overrides the layout default only when its argument is
            // non-empty.
            String hintText = getArgument("hint-text");
            TextView hint = (TextView) v.findViewById(IdRes.loginHint);
            if (hint != null && !TextUtils.isEmpty(hintText)) {
                hint.setVisibility(View.VISIBLE);
                hint.setText(hintText);
            }

            TextView title = (TextView) v.findViewById(IdRes.loginTitle);
            String titleText = getArgument("title");
            if (title != null && !TextUtils.isEmpty(titleText)) {
                title.setText(titleText);
            }

            // An error-message argument shows the error text as soon as the form appears, before
            // any login attempt.
            errorText = (TextView) v.findViewById(IdRes.loginError);
            String errorMsg = getArgument("error-message");
            if (errorText != null && !TextUtils.isEmpty(errorMsg)) {
                errorText.setText(errorMsg);
                errorText.setVisibility(View.VISIBLE);
            }

            usernameField = (TextView) v.findViewById(IdRes.usernameInput);
            if (usernameField != null) {
                String hintTxt = getArgument("username-label");
                if (!TextUtils.isEmpty(hintTxt)) {
                    usernameField.setHint(hintTxt);
                }
                String username = getArgument("username");
                if (!TextUtils.isEmpty(username)) {
                    usernameField.setText(username);
                }
            }

            passwordField = (TextView) v.findViewById(IdRes.passwordInput);
            String hintTxt = getArgument("password-label");
            if (passwordField != null && !TextUtils.isEmpty(hintTxt)) {
                passwordField.setHint(hintTxt);
            }

            loginButton = (ProgressButton) v.findViewById(IdRes.loginButton);
            if (loginButton != null) {
                String loginBtnTxt = getArgument("log-in-label");
                if (!TextUtils.isEmpty(loginBtnTxt)) {
                    loginButton.setText(loginBtnTxt);
                }
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only valid input is submitted. The null checks send an empty string for
                        // a missing field, a case validateInputs lets through.
                        if (validateInputs()) {
                            CharSequence username = usernameField != null ? usernameField.getText() : "";
                            CharSequence password = passwordField != null ? passwordField.getText() : "";
                            submitLogin(username, password);
                        }
                    }
                });
            }

            TextView termsOfUseText = (TextView) v.findViewById(IdRes.termsOfUse);
            // Without a configured terms-of-use URL, the terms text is hidden. With one, the app
            // name and URL are formatted into the string resource and made clickable.
            String termsOfUseUrl = AppConfig.getInstance().getConfigValue("mraTermsOfUseUrl");
            String appName = AppConfig.getInstance().getAppName();
            if (termsOfUseText != null) {
                if (termsOfUseUrl != null) {
                    CharSequence s = ViewUtils.createLinkedText(getString(ResourceIds2.termsOfUseText, appName, termsOfUseUrl),
                            new TextLinkSpan.LinkClickListener() {
                        @Override
                        public void onLinkClick(String url) {
                            // open the link in the listing details action screen
                            Action action = new Action(url);
                            // The event travels to the activity as the "widgetAction" extra.
                            Intent intent = new Intent(getActivity(),
                                    ListingDetailsActionActivity.class);
                            intent.putExtra("widgetAction",
                                    new WidgetActionEvent(action));
                            startActivity(intent);
                        }
                    });
                    termsOfUseText.setText(s);
                    // LinkMovementMethod makes the link spans in the text respond to taps.
                    termsOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    termsOfUseText.setVisibility(View.GONE);
                }
            }

            // Asks ViewUtils to show the keyboard for the username field once the form is built;
            // updateKeyboard hides it later.
            ViewUtils.setKeyboardVisible(getActivity(), usernameField, true, 500l);
        }
        return v;
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
