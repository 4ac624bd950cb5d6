/*
 * Shows the given conversation's messages exactly as ChatMessageAdapter does, with the same info
 * row and tap handling.
 */
package com.aldevex.chat.adapters;

import android.content.Context;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/** The onboarding's messages. */
public class MessageAdapter extends ChatMessageAdapter {

    public MessageAdapter(Context context, ChatConversation conversation, boolean onboarding, MessageClickListener.Listener listener) {
        super(context, conversation, listener);
    }
}
