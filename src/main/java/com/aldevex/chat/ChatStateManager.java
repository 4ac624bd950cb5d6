package com.aldevex.chat;

/**
 * Whether a chat screen is in front (then new messages go to it rather than to a notification),
 * and whether the conversation list must be reloaded from the server.
 */
public class ChatStateManager {

    private static final ChatStateManager instance = new ChatStateManager();

    private boolean active;
    private boolean requiresUpdate;

    public static ChatStateManager getInstance() {
        return instance;
    }

    public void pause() {
        active = false;
    }

    public void resume() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public boolean requiresUpdate() {
        return requiresUpdate;
    }

    public void setRequiresUpdate(boolean requiresUpdate) {
        this.requiresUpdate = requiresUpdate;
    }
}
