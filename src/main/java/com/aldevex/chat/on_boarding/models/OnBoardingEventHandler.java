package com.aldevex.chat.on_boarding.models;

import com.aldevex.chat.exceptions.ChatPermissionException;
import com.google.gson.JsonElement;

/** What happens when an action is answered (a message read, a button tapped, a value given). */
public interface OnBoardingEventHandler {
    void onEvent(JsonElement payload, OnBoardingAction.ActionListener listener, boolean clearProgress) throws ChatPermissionException;
}
