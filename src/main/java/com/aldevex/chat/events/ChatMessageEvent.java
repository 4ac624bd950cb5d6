package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/**
 * A message sent (or not), a conversation read, or (external) news from the server: conversations
 * updated, added or removed.
 */
public class ChatMessageEvent {

    private boolean readReceipt;
    private boolean update;
    private boolean external;
    private boolean success;
    private boolean newConversations;
    private boolean removedConversations;
    private ChatMessage message;
    private ChatConversation conversation;

    public ChatMessageEvent(boolean readReceipt, ChatConversation conversation) {
        this.readReceipt = readReceipt;
        this.conversation = conversation;
    }

    /** News from the server (a push) about the conversation; none (null) for a new one. */
    public ChatMessageEvent(boolean update, boolean external, ChatConversation conversation) {
        this.update = update;
        this.external = external;
        this.conversation = conversation;
        this.newConversations = conversation == null;
    }

    /** The result of sending a message from this device. */
    public ChatMessageEvent(ChatConversation conversation, ChatMessage message, boolean success) {
        this.conversation = conversation;
        this.message = message;
        this.success = success;
    }

    public boolean isReadReceipt() {
        return readReceipt;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasNewConversations() {
        return newConversations;
    }

    public boolean hasRemovedConversations() {
        return removedConversations;
    }

    public boolean isConversationUpdate() {
        return conversation != null;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public ChatConversation getConversation() {
        return conversation;
    }
}
