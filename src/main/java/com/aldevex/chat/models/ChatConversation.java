/*
 * Holds a conversation's id, its participants in insertion order and the messages loaded so far.
 * Conversations and participants compare by id, which the participant set and recipient removal
 * rely on. A draft listing message may sit last in the list, where each new draft replaces it,
 * until it is sent.
 */
package com.aldevex.chat.models;

import android.text.TextUtils;

import com.aldevex.chat.ChatService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A conversation: its participants and the messages loaded so far (oldest first). */
public class ChatConversation extends ChatModel {

    /**
     * Parcels rebuild the conversation from its JSON through ChatModel.
     */
    public static final Creator<ChatConversation> CREATOR = creator(ChatConversation.class);

    private String id;
    /**
     * Insertion order is kept, and the names in getConversationTitle follow it.
     */
    private Set<ChatParticipant> participants = new LinkedHashSet<>();
    private List<ChatMessage> messages = new ArrayList<>();
    private int totalMessages;
    private int unreadCount;
    private String brandedAgentId;
    private boolean placeholder;

    public static ChatConversation getNewConversationPlaceholder() {
        ChatConversation conversation = new ChatConversation();
        conversation.placeholder = true;
        return conversation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** What a link to this conversation names: its id. */
    public String getChatToUrl() {
        return id;
    }

    public boolean isPlaceholderConversation() {
        return placeholder;
    }

    public void setIsPlaceHolderConversation(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public Set<ChatParticipant> getParticipants() {
        return participants;
    }

    public void setParticipants(Set<ChatParticipant> participants) {
        // Copied into a new set, so later changes to the caller's set do not reach this
        // conversation.
        this.participants = new LinkedHashSet<>(participants);
    }

    public void addParticipant(ChatParticipant participant) {
        participants.add(participant);
    }

    /** Puts the given participants in place of those with the same ids. */
    public void updateParticipants(List<ChatParticipant> updated) {
        // Set.add keeps an existing equal element, so the old objects with the same ids are
        // removed first; the new ones go to the end, e.g. {A(old), B} updated with [A(new)]
        // becomes {B, A(new)}.
        participants.removeAll(updated);
        participants.addAll(updated);
    }

    /** Everyone but the current user. */
    public Collection<ChatParticipant> getRecipients() {
        // Removal matches by participant id; with {me, placeholder, X} the result is [X].
        List<ChatParticipant> recipients = new ArrayList<>(participants);
        recipients.remove(ChatService.getInstance().getCurrentUser());
        recipients.remove(ChatParticipant.getPlaceholder());
        return recipients;
    }

    public boolean hasValidParticipants() {
        return !getRecipients().isEmpty();
    }

    public boolean isGroupConversation() {
        // Two or more others make a group; one other is a direct chat.
        return getRecipients().size() > 1;
    }

    /** The other participants' names. */
    public String getConversationTitle(ChatParticipant currentUser) {
        List<String> names = new ArrayList<>();
        for (ChatParticipant participant : participants) {
            if (!participant.equals(currentUser)) {
                names.add(participant.getDisplayName());
            }
        }
        return TextUtils.join(", ", names);
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    /** A listing draft takes the place of the one waiting. */
    public void addMessage(ChatMessage message) {
        // Only a draft that is the last message is replaced: [m1, draft1] plus draft2 becomes [m1,
        // draft2].
        if (message.hasProperty() && message.getProperty().isDraft()) {
            removePendingPropertyDraft();
        }
        messages.add(message);
    }

    public void removeMessage(ChatMessage message) {
        messages.remove(message);
    }

    public void clearMessages() {
        messages.clear();
    }

    public ChatMessage getLastMessage() {
        // Null when no messages are loaded.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** All the messages the server has, loaded or not. */
    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public boolean hasUnreadMessages() {
        return unreadCount > 0;
    }

    public int getUnreadMessageCount() {
        return unreadCount;
    }

    public void setUnreadMessageCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean hasPendingPropertyDraft() {
        return getPendingPropertyDraft() != null;
    }

    /** The draft listing waiting as the last message, or null. */
    public ChatProperty getPendingPropertyDraft() {
        ChatMessage last = getLastMessage();
        // Only the last message is checked; a draft further back is not found.
        return last != null && last.hasProperty() && last.getProperty().isDraft() ? last.getProperty() : null;
    }

    public void removePendingPropertyDraft() {
        if (hasPendingPropertyDraft()) {
            // The draft is known to be last, so its index is size minus one.
            messages.remove(messages.size() - 1);
        }
    }

    public boolean hasBrandedAgentId() {
        // Empty covers both null and "".
        return !TextUtils.isEmpty(brandedAgentId);
    }

    public String getBrandedAgentId() {
        return brandedAgentId;
    }

    @Override
    public boolean equals(Object o) {
        // A conversation without an id, such as a new placeholder, is equal to no other
        // conversation.
        return o instanceof ChatConversation && id != null && id.equals(((ChatConversation) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: an id-less conversation hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
