package com.aldevex.chat;

/** The data of a chat request, or the error it failed with. */
public class ChatResult<T> {

    private final T data;
    private final Exception error;

    public ChatResult(T data, Exception error) {
        this.data = data;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }
}
