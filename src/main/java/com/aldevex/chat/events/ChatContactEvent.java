/*
 * Carries one step of adding a contact to a conversation: which step it is, the participant and
 * conversation involved, and view and transition-name pairs for a shared-element animation. Every
 * field is final and set once in the constructor, and the list is kept as given rather than
 * copied.
 */
package com.aldevex.chat.events;

import android.util.Pair;
import android.view.View;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.List;

/** A step of adding a contact to a conversation. */
public class ChatContactEvent {

    public enum EventType { AddContact, ContactSelected, PhoneSelected }

    private final ChatParticipant participant;
    private final ChatConversation conversation;
    private final EventType type;
    private final List<Pair<View, String>> participants;

    /** participants: the shared-element views of the chosen contact's row. */
    public ChatContactEvent(ChatParticipant participant, ChatConversation conversation, EventType type, List<Pair<View, String>> participants) {
        this.participant = participant;
        this.conversation = conversation;
        this.type = type;
        this.participants = participants;
    }

    public EventType getType() {
        return type;
    }

    public ChatParticipant getParticipant() {
        return participant;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public List<Pair<View, String>> getParticipants() {
        return participants;
    }
}
