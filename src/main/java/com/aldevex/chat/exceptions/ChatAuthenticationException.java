package com.aldevex.chat.exceptions;

/** The server refused the chat user (not logged in, or the login has expired). */
public class ChatAuthenticationException extends Exception {

    public ChatAuthenticationException(String message) {
        super(message);
    }
}
