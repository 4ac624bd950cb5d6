package com.aldevex.auth.session;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.aldevex.BaseApplication;
import com.aldevex.agent.AccountUtils;
import com.aldevex.auth.ErrorHandler;
import com.aldevex.auth.security.FingerprintHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.fragments.FingerprintDialogFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.LoginFragment2;
import com.aldevex.fragments.LoginFragment4;
import com.aldevex.fragments.PinFragment;
import com.aldevex.http.LoginApi;

import java.io.IOException;

import timber.log.Timber;

/**
 * The login session, kept in the app's preferences: the stored credentials and the server's token,
 * when the session started, whether it is unlocked, the PIN and the fingerprint unlock.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    /** The stored username and password. */
    public static class Credentials {
        private final String username;
        private final String password;

        Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getPreferences();
    }

    public String getAuthToken() {
        return prefs().getString("authToken", null);
    }

    public void setAuthToken(String authToken) {
        prefs().edit().putString("authToken", authToken).apply();
    }

    public void setPassword(String password) {
        prefs().edit().putString("password", password).apply();
    }

    public static String getUsername() {
        return prefs().getString("username", null);
    }

    /** The username, when the logged-in account is an agent's. */
    public static String getAgentUsername() {
        return prefs().getBoolean("agentLoggedIn", false) ? getUsername() : null;
    }

    public static Credentials getCredentials() {
        return new Credentials(getUsername(), prefs().getString("password", null));
    }

    public static void clearCredentials() {
        prefs().edit().remove("password").remove("authToken").apply();
    }

    public static boolean isFlagSet(long flag) {
        return (prefs().getLong("sessionFlags", 0) & flag) != 0;
    }

    public static void setLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean("loggedIn", loggedIn).apply();
    }

    /** Ends any earlier session before a new login. */
    public static void prepare() {
        clearSession();
    }

    /** Starts the stored user's session: logged in and unlocked from now. */
    public static void startSession() {
        prefs().edit().putBoolean("loggedIn", true).putBoolean("sessionUnlocked", true)
                .putLong("sessionStart", System.currentTimeMillis()).apply();
    }

    public static void clearSession() {
        prefs().edit().remove("password").remove("authToken").remove("sessionStart")
                .putBoolean("loggedIn", false).putBoolean("sessionUnlocked", false).apply();
    }

    /** True when logged out, or when the session started (or was last unlocked) more than the given hours ago. */
    public static boolean isExpired(long hours) {
        return !prefs().getBoolean("loggedIn", false)
                || System.currentTimeMillis() - prefs().getLong("sessionStart", 0) > hours * 3600000L;
    }

    public static void setUnlocked(boolean unlocked) {
        prefs().edit().putBoolean("sessionUnlocked", unlocked).apply();
    }

    /** An unlock renews the session: its age counts from now. */
    public static void notifyUnlocked() {
        prefs().edit().putLong("sessionStart", System.currentTimeMillis()).apply();
    }

    public static void markUnlocked() {
        setUnlocked(true);
        notifyUnlocked();
    }

    public static boolean hasPin() {
        return prefs().getBoolean("pinEnabled", false) && prefs().getString("pin", null) != null;
    }

    public static void setPinEnabled(boolean enabled) {
        prefs().edit().putBoolean("pinEnabled", enabled).apply();
    }

    public static void savePin(String pin) {
        prefs().edit().putString("pin", pin).apply();
    }

    public static void clearPin() {
        prefs().edit().remove("pin").apply();
    }

    public static boolean verifyPin(String pin) {
        return hasPin() && prefs().getString("pin", "").equals(pin);
    }

    public static int getIncorrectAttemptCount() {
        return prefs().getInt("pinIncorrectAttempts", 0);
    }

    public static void setIncorrectAttemptCount(int count) {
        prefs().edit().putInt("pinIncorrectAttempts", count).apply();
    }

    public static boolean isFingerprintPrompted() {
        return prefs().getBoolean("fingerprintPrompted", false);
    }

    public static void setFingerprintPrompted() {
        prefs().edit().putBoolean("fingerprintPrompted", true).apply();
    }

    public static void enableFingerprint() {
        prefs().edit().putBoolean("fingerprintEnabled", true).apply();
    }

    /** Keeps the session's token for a fingerprint to unlock later. */
    public static void saveFingerprint() {
        prefs().edit().putString("fingerprintToken", instance.getAuthToken()).apply();
    }

    /** A verified fingerprint gives back the saved token and unlocks the session. */
    public static void onFingerprintVerified() {
        String token = prefs().getString("fingerprintToken", null);
        if (token != null) {
            instance.setAuthToken(token);
        }
        markUnlocked();
    }

    /** The user chose the password over the fingerprint: the session stays locked until the login. */
    public static void onPasswordFallback() {
        setUnlocked(false);
    }

    /** An agent logs in again to the agent tools (LoginFragment4, agents only); anyone else to the account (LoginFragment2). */
    private static void showLogin(FragmentManager fm, ErrorHandler handler) {
        FragmentNavigator.show(fm, AccountUtils.isAgent() ? LoginFragment4.newInstance(handler)
                : LoginFragment2.newInstanceWithCallback((result, other) -> { if (handler != null) handler.onRetry(); }));
    }

    /** The unlock stands for the password: the stored credentials log in again, then the screen retries what it asked; when they do not, the login is asked. */
    private static void renewSession(ErrorHandler handler) {
        Credentials credentials = getCredentials();
        new Thread(() -> {
            boolean renewed = false;
            try {
                renewed = "success".equals(new LoginApi().login(credentials.getUsername(), credentials.getPassword()).getStatus());
            } catch (IOException | AldeVexException e) {
                Timber.e(e, "The session was not renewed");
            }
            final boolean retry = renewed;
            new Handler(Looper.getMainLooper()).post(() -> { if (handler != null) { if (retry) handler.onRetry(); else handler.onLoginRequired(); } });
        }).start();
    }

    /**
     * Asks the user to unlock the session: by fingerprint when turned on, else by PIN when one is
     * set, else by the login. A fingerprint that falls back to the password, or a PIN that fails,
     * leads to the login; the handler hears each prompt's callbacks.
     */
    public static void showLoginDialog(Activity activity, FragmentManager fragmentManager, final ErrorHandler handler) {
        if (activity == null || fragmentManager == null) {
            return;
        }
        final FragmentManager fm = fragmentManager;
        ErrorHandler unlock = new ErrorHandler() {
            @Override public void refresh() { if (handler != null) handler.refresh(); renewSession(this); }
            @Override public void onRetry() { if (handler != null) handler.onRetry(); }
            @Override public void onSelectDefault() { if (handler != null) handler.onSelectDefault(); }
            @Override public void onFingerprintAuthenticated() { if (handler != null) handler.onFingerprintAuthenticated(); }
            @Override public void onFingerprintCancelled() { if (handler != null) handler.onFingerprintCancelled(); }
            @Override public void onLoginRequired() { showLogin(fm, handler); }
            @Override public void onUsePassword() { showLogin(fm, handler); }
        };
        if (prefs().getBoolean("fingerprintEnabled", false) && FingerprintHelper.isAvailable()) {
            FragmentNavigator.show(fm, FingerprintDialogFragment.newInstance(unlock));
        } else if (hasPin()) {
            FragmentNavigator.show(fm, PinFragment.newInstance(unlock));
        } else {
            unlock.onLoginRequired();
        }
    }
}
