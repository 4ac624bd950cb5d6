package com.aldevex.auth;

/**
 * Callbacks of the login, PIN and fingerprint prompts and of the retry paths of data screens;
 * each screen overrides the ones it reacts to.
 */
public interface ErrorHandler {
    default void onLoginSuccess() {
    }

    default void onLoginFailed() {
    }

    default void onLoginCancelled() {
    }

    default void onLoginRequired() {
    }

    default void onSelectDefault() {
    }

    default void refresh() {
    }

    default void onRefresh() {
    }

    default void onRetry() {
    }

    default void onShow() {
    }

    default void onSave() {
    }

    default void onFinish() {
    }

    default void onUsePassword() {
    }

    default void onFingerprintAuthenticated() {
    }

    default void onFingerprintCancelled() {
    }
}
