package com.aldevex.events;

/** Asks the app to show a web page (a link's URL) under a title. */
public class MessageEvent {
    private final String url;
    private final int titleResId;

    public MessageEvent(String url, int titleResId) {
        this.url = url;
        this.titleResId = titleResId;
    }
}
