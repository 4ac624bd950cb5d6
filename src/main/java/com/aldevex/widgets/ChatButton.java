package com.aldevex.widgets;

import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.google.gson.JsonElement;

/** A reply the user can tap instead of typing; ChatButtonContainer shows it. A tap goes on to its action. */
public class ChatButton implements OnBoardingEventHandler {

    private final String text;
    private OnBoardingAction action;

    public ChatButton(String text) {
        this.text = text;
    }

    public ChatButton(String text, OnBoardingAction action) {
        this.text = text;
        this.action = action;
    }

    public String getText() {
        return text;
    }

    /** A button keeps no state of its own between showings. */
    public void reset() {
    }

    @Override
    public void onEvent(JsonElement payload, OnBoardingAction.ActionListener listener, boolean clearProgress) {
        if (action != null) {
            listener.handleAction(action, payload, clearProgress);
        }
    }
}
