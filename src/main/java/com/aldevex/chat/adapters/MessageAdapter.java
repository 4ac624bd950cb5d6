package com.aldevex.chat.adapters;

import android.content.Context;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/** The onboarding's messages, which come one at a time and may stand in for the "typing" row. */
public class MessageAdapter extends ChatMessageAdapter {

    public MessageAdapter(Context context, ChatConversation conversation, boolean onboarding, MessageClickListener.Listener listener) {
        super(context, conversation, listener);
    }

    public boolean containsMessage(ChatMessage message) {
        return messages.contains(message);
    }

    public void appendMessage(ChatMessage message) {
        addMessage(message);
    }

    public void replaceMessage(ChatMessage old, ChatMessage replacement) {
        int index = messages.indexOf(old);
        messages.set(index, replacement);
        notifyItemChanged(index);
    }
}
