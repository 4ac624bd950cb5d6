/*
 * Carries the names of the permissions still needed under a fixed message. The varargs array is
 * stored and returned by getNeededPermissions without being copied.
 */
package com.aldevex.exceptions;

/** Runtime permissions the app needs are not granted. */
public class PermissionDeniedException extends Exception {
    private final String[] neededPermissions;

    public PermissionDeniedException(String... neededPermissions) {
        super("Permission denied");
        this.neededPermissions = neededPermissions;
    }

    public String[] getNeededPermissions() {
        return neededPermissions;
    }
}
