package com.aldevex.exceptions;

/** A downloaded listing database file failed validation. */
public class PropertyDatabaseValidationException extends Exception {
    public PropertyDatabaseValidationException(String message) {
        super(message);
    }
}
