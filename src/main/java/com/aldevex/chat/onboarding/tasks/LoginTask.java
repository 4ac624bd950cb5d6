/*
 * Runs the account login off the main thread and reports the outcome to the callback on the main
 * thread. Any exception from the login is logged and reported as false.
 */
package com.aldevex.chat.onboarding.tasks;

import android.os.AsyncTask;

import com.aldevex.auth.AuthUtils;

import timber.log.Timber;

/** Logs in with the account the onboarding made or found. */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onLoginResult(boolean success);
    }

    private final String username;
    private final String password;
    private final Callback callback;

    public LoginTask(String username, String password, Callback callback) {
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // True only when login returns without throwing.
            AuthUtils.getInstance().login(username, password);
            return true;
        } catch (Exception e) {
            Timber.e(e, "The onboarding's login failed");
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback must not be null.
        callback.onLoginResult(success);
    }
}
