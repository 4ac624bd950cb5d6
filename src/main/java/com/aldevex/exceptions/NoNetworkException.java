package com.aldevex.exceptions;

import java.io.IOException;

/** The device has no network connection. */
public class NoNetworkException extends IOException {
    public NoNetworkException(String message) {
        super(message);
    }
}
