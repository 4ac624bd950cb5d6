/*
 * Reports a login, registration or logout together with whether it succeeded. manualLogin defaults
 * to false unless the three-argument constructor is used.
 */
package com.aldevex.events;

/** A login, registration or logout and its result. */
public class UserAccountEvent {
    public enum UserAccountAction { LOGIN, REGISTER, LOGOUT }

    public enum UserAccountResult { SUCCESSFUL, FAILED }

    private final UserAccountAction action;
    private final UserAccountResult result;
    private final boolean manualLogin;

    public UserAccountEvent(UserAccountAction action, UserAccountResult result) {
        // Delegates with manualLogin false, so only callers that pass true mark the login as
        // manual.
        this(action, result, false);
    }

    public UserAccountEvent(UserAccountAction action, UserAccountResult result, boolean manualLogin) {
        this.action = action;
        this.result = result;
        this.manualLogin = manualLogin;
    }
}
