package com.aldevex.chat.models;

import com.aldevex.search.HomeAnnotation;

/** A listing shared in a chat message; a draft one waits in the conversation until it is sent. */
public class ChatProperty extends ChatModel {

    public static final Creator<ChatProperty> CREATOR = creator(ChatProperty.class);

    private String uid;
    private String address;
    private String price;
    private boolean draft;

    public ChatProperty(HomeAnnotation annotation) {
        uid = annotation.getPropertyUid();
        address = annotation.getFullAddress();
        price = annotation.getPriceText();
    }

    public String getUid() {
        return uid;
    }

    public String getAddress() {
        return address;
    }

    public String getPrice() {
        return price;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }
}
