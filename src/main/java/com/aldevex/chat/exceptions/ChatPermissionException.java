/*
 * Carries what is needed to resume an onboarding step once permissions are granted: the action
 * that was running, the payload it was given, the permission names to request, and whether to
 * restart the whole onboarding instead of rerunning that action.
 */
package com.aldevex.chat.exceptions;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.google.gson.JsonElement;

/** An onboarding step needs permissions the app lacks; it can be run again once they are granted. */
public class ChatPermissionException extends Exception {

    private final OnBoardingAction currentAction;
    private final JsonElement currentValue;
    private final String[] permissions;
    private final boolean restartOnBoarding;

    /**
     * Permissions is a varargs array kept as given, so a call with no names yields an empty array;
     * getPermissions hands back that same array.
     */
    public ChatPermissionException(OnBoardingAction currentAction, JsonElement currentValue, boolean restartOnBoarding, String... permissions) {
        this.currentAction = currentAction;
        this.currentValue = currentValue;
        this.restartOnBoarding = restartOnBoarding;
        this.permissions = permissions;
    }

    public boolean shouldRestartOnBoarding() {
        return restartOnBoarding;
    }

    public OnBoardingAction getCurrentAction() {
        return currentAction;
    }

    public JsonElement getCurrentValue() {
        return currentValue;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
