package com.aldevex.security.exceptions;

/** The server needs more than was sent to log in (e.g. the password). */
public class NotAuthenticatedException extends Exception {
    public NotAuthenticatedException(String message) {
        super(message);
    }
}
