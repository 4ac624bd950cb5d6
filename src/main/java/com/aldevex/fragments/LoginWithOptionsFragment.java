/*
 * Builds a login screen from an optional JSON options object and hands the entered credentials to
 * a registered callback instead of logging in itself. newInstance maps two boolean options and the
 * stored username into fragment arguments. startLogin marks the button busy and passes the
 * credentials on. The caller then reports the outcome through showError and hideProgress.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.StringIds;
import com.aldevex.config.AppConfig;
import com.aldevex.session.DeviceInfo;
import com.aldevex.util.KeyboardUtils;

public class LoginWithOptionsFragment extends LoginFragment {
    private LoginCallback loginCallback;

    public static LoginWithOptionsFragment newInstance(JsonElement options) {
        LoginWithOptionsFragment fragment = new LoginWithOptionsFragment();
        Bundle args = new Bundle();

        args.putBoolean("extra_showTitle", true);
        if (options instanceof JsonObject) {
            JsonObject configSection = (JsonObject) options;
            // An absent key yields false, so both flags stay off unless the options set them.
            args.putBoolean("extra_hideForgotPassword", configSection.has("hide-forgot-password")
                    && configSection.get("hide-forgot-password").getAsBoolean());
            args.putBoolean("extra_showErrorMessage", configSection.has("display-login-error")
                    && configSection.get("display-login-error").getAsBoolean());
            // The username is only prefilled when options is a JsonObject; any other JsonElement,
            // or null, leaves only the title flag set.
            args.putString("username", DeviceInfo.getUsername());
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void startLogin(CharSequence email, CharSequence password) {
        KeyboardUtils.hideKeyboard(getView());
        getLoginButton().setBusy(true, getString(StringIds.action_busy_connecting));

        // Without a callback the button stays busy until hideProgress is called.
        if (loginCallback != null) {
            JsonObject credentials = new JsonObject();
            credentials.add("email", new JsonPrimitive(email.toString()));
            // When mraPasswordNotRequired is true the callback receives an object with only the
            // email field.
            if (!AppConfig.getInstance().getBoolean("mraPasswordNotRequired")) {
                credentials.add("password", new JsonPrimitive(password.toString()));
            }

            loginCallback.onCredentialsReady(credentials);
        }
    }

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    public void showError(String message) {
        showAlertDialog(getString(StringIds.login_error_title), message, false);
    }

    public void hideProgress() {
        getLoginButton().setBusy(false, getString(StringIds.login));
    }

    public interface LoginCallback {
        void onCredentialsReady(JsonElement credentials);
    }
}
