/*
 * Read from the server's JSON; status is OK, REJECT or VERIFY, or null when the JSON gives none or
 * an unknown one.
 */
package com.aldevex.chat.models;

/** The server's check of a new contact's full name. */
public class ContactVerification extends ChatModel {

    public enum VerificationStatus { OK, REJECT, VERIFY }

    public static final Creator<ContactVerification> CREATOR = creator(ContactVerification.class);

    private String fullName;
    private VerificationStatus status;

    public String getFullName() {
        return fullName;
    }

    public VerificationStatus getStatus() {
        return status;
    }
}
