package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;

/** The conversation list loaded, or a conversation chosen from it. */
public class ChatListEvent {

    public enum Type { ConversationSelected, ListLoaded }

    private final Type type;
    private final boolean listLoaded;
    private final boolean selected;
    private final ChatConversation conversation;

    public ChatListEvent(boolean listLoaded, boolean hasSelectedConversation) {
        this(listLoaded, hasSelectedConversation, null);
    }

    public ChatListEvent(boolean listLoaded, boolean hasSelectedConversation, ChatConversation conversation) {
        type = Type.ListLoaded;
        this.listLoaded = listLoaded;
        this.selected = hasSelectedConversation;
        this.conversation = conversation;
    }

    /** A null conversation starts a new one. */
    public ChatListEvent(ChatConversation conversation, boolean userSelected) {
        type = Type.ConversationSelected;
        listLoaded = true;
        selected = userSelected;
        this.conversation = conversation;
    }

    public Type getType() {
        return type;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    public boolean hasSelectedConversation() {
        return selected;
    }

    /** A conversation the user chose again; a loaded list's selection is the app's own. */
    public boolean isUserSelected() {
        return type == Type.ConversationSelected && selected;
    }
}
