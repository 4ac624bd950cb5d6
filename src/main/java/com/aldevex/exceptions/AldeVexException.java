package com.aldevex.exceptions;

/** An error of the app's own with a message for the user. */
public class AldeVexException extends Exception {
    public AldeVexException(String message) {
        super(message);
    }
}
