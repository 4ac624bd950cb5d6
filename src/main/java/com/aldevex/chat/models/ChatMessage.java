/*
 * A message with its sender, text, optional listing, send time and status code. The shorter
 * constructors pass through to the six-argument one. A message made here starts as sent (1) unless
 * its status is set; after a send, update copies in the server's copy. showStatus is transient, so
 * Gson leaves it out of the JSON and parcels.
 */
package com.aldevex.chat.models;

import com.aldevex.search.HomeAnnotation;

import java.util.Date;

/**
 * A message of a conversation. Status: 0 sending, 1 sent, 2 delivered, 3 read, 4 failed (a tap
 * resends it), 5 sending to a group.
 */
public class ChatMessage extends ChatModel {

    public static final Creator<ChatMessage> CREATOR = creator(ChatMessage.class);

    private String id;
    private String conversationId;
    private ChatParticipant sender;
    private String text;
    private ChatProperty property;
    private Date sentTime;
    private int status = 1;
    private boolean read;
    private boolean shareApp;
    private transient boolean showStatus;

    public ChatMessage(ChatParticipant sender, String text, String id) {
        // Stamped with the current time, with no listing and no conversation id yet.
        this(sender, text, id, null, new Date(), null);
    }

    public ChatMessage(ChatParticipant sender, String text, String id, Date sentTime) {
        this(sender, text, id, null, sentTime, null);
    }

    public ChatMessage(ChatParticipant sender, String text, String id, ChatProperty property, Date sentTime, String conversationId) {
        this.sender = sender;
        this.text = text;
        this.id = id;
        this.property = property;
        this.sentTime = sentTime;
        this.conversationId = conversationId;
    }

    /** The message that holds a listing about to be shared, until it is sent. */
    public static ChatMessage getPropertyDraftMessage(ChatParticipant sender, HomeAnnotation annotation) {
        ChatProperty property = new ChatProperty(annotation);
        property.setDraft(true);
        // A draft has empty text and no id until update brings the server's.
        return new ChatMessage(sender, "", null, property, new Date(), null);
    }

    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public ChatParticipant getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public Date getSentTime() {
        return sentTime;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    public boolean hasProperty() {
        return property != null;
    }

    public ChatProperty getProperty() {
        return property;
    }

    public int getStatusState() {
        return status;
    }

    public void setStatusState(int status) {
        this.status = status;
    }

    public void setHasBeenRead(boolean read) {
        this.read = read;
    }

    public void setIsShareAppMessage(boolean shareApp) {
        this.shareApp = shareApp;
    }

    public void resendMessage() {
        // Back to sending (0), so the message is sent again.
        status = 0;
    }

    public boolean showStatusMessage() {
        return showStatus;
    }

    public void setShowStatusMessage(boolean showStatus) {
        this.showStatus = showStatus;
    }

    /** The server's answer to a send: its id, conversation, time and status. */
    public void update(ChatMessage sent) {
        // Sender, text, listing and the read and share flags are kept as they were.
        id = sent.id;
        conversationId = sent.conversationId;
        sentTime = sent.sentTime;
        status = sent.status;
    }
}
