package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

/** The server refused a request; its title and message are for the user. */
public class ServerException extends AldeVexException {
    private final String title;
    private final int code;

    public ServerException(String title, String message, int code) {
        super(message);
        this.title = title;
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }
}
