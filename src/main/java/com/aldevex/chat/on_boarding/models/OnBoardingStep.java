package com.aldevex.chat.on_boarding.models;

import com.aldevex.chat.models.ChatModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An action of the server's JSON with the action that follows it ("next"). The answer given to it
 * goes on as {key: answer} when it has a "key", else as it is.
 */
public abstract class OnBoardingStep extends ChatModel implements OnBoardingAction, OnBoardingEventHandler {

    ActionType type;
    OnBoardingAction next;
    String key;

    @Override
    public ActionType getType() {
        return type;
    }

    @Override
    public void evaluate(JsonElement payload, ActionListener listener) {
        listener.handleAction(this, payload, true);
    }

    @Override
    public void onEvent(JsonElement payload, ActionListener listener, boolean clearProgress) {
        forward(next, key, payload, listener, clearProgress);
    }

    static void forward(OnBoardingAction next, String key, JsonElement payload, ActionListener listener, boolean clearProgress) {
        if (next != null) {
            JsonObject answer = new JsonObject();
            if (key != null) {
                answer.add(key, payload);
            }
            listener.handleAction(next, key != null ? answer : payload, clearProgress);
        }
    }
}
