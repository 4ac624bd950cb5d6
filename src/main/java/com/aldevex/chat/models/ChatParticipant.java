package com.aldevex.chat.models;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/** A chat user or contact; participants are the same when their ids are. */
public class ChatParticipant extends ChatModel {

    public static final Creator<ChatParticipant> CREATOR = creator(ChatParticipant.class);

    private static final ChatParticipant PLACEHOLDER = new ChatParticipant("placeholder", "");

    private String id;
    private String name;
    private String fullName;
    private String email;
    private String phone;
    private String avatarUrl;
    private Map<String, String> phones = new LinkedHashMap<>();
    private boolean nameVerified;
    private boolean existingContact;

    /** For Gson, so that the server's participants get an empty phone map too. */
    private ChatParticipant() {
    }

    public ChatParticipant(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static ChatParticipant getPlaceholder() {
        return PLACEHOLDER;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name, or else the phone or e-mail it is reached at. */
    public String getDisplayName() {
        return !TextUtils.isEmpty(name) ? name : phone != null ? phone : email;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /** Labelled phone numbers (label to number). */
    public Map<String, String> getPhoneMap() {
        return phones;
    }

    /** The server can verify a contact by its full name. */
    public boolean isVerifiable() {
        return !TextUtils.isEmpty(fullName);
    }

    public boolean isNameVerified() {
        return nameVerified;
    }

    public void setNameVerified(boolean nameVerified) {
        this.nameVerified = nameVerified;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /** A chat user already, not only a device contact. */
    public boolean isExistingContact() {
        return existingContact;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatParticipant && TextUtils.equals(id, ((ChatParticipant) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
