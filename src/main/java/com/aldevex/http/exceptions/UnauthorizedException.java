package com.aldevex.http.exceptions;

/** The server wants a login (HTTP 401). */
public class UnauthorizedException extends ServerException {
    public UnauthorizedException(String message) {
        super(null, message, 401);
    }
}
