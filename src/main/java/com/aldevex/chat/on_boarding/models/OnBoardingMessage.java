/*
 * A bot message that is also an onboarding step. evaluate shows it with progress cleared; onEvent
 * passes the payload unchanged to next, since no key is given, or does nothing when there is no
 * next.
 */
package com.aldevex.chat.on_boarding.models;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatMessage;
import com.google.gson.JsonElement;

import java.util.UUID;

/** A bot message ("text"); once shown, the flow goes on to "next". */
public class OnBoardingMessage extends ChatMessage implements OnBoardingAction, OnBoardingEventHandler {

    public static final Creator<OnBoardingMessage> CREATOR = creator(OnBoardingMessage.class);

    OnBoardingAction next;

    public OnBoardingMessage() {
        // Gson uses this constructor too, so each message read from JSON gets the bot sender and a
        // random id.
        super(ChatService.getBotUser(), "", UUID.randomUUID().toString());
    }

    @Override
    public ActionType getType() {
        return ActionType.MESSAGE;
    }

    public int getCharacterCount() {
        return getText().length();
    }

    @Override
    public void evaluate(JsonElement payload, ActionListener listener) {
        listener.handleAction(this, payload, true);
    }

    @Override
    public void onEvent(JsonElement payload, ActionListener listener, boolean clearProgress) {
        OnBoardingStep.forward(next, null, payload, listener, clearProgress);
    }
}
