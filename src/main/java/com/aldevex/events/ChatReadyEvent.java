package com.aldevex.events;

/** Posted (sticky) when the chat account is set up, with the search id it came with. */
public class ChatReadyEvent {
    private final boolean ready;
    private final String searchId;

    public ChatReadyEvent(boolean ready, String searchId) {
        this.ready = ready;
        this.searchId = searchId;
    }

    public boolean isReady() {
        return ready;
    }

    public String getSearchId() {
        return searchId;
    }
}
