/*
 * Wraps the server's answer to a profile update. Each field is read once from the JSON in the
 * constructor. The dialog and update flags combine the status with whether the message or error
 * text is empty.
 */
package com.aldevex.models;

import android.text.TextUtils;

import org.json.JSONObject;

/** The server's answer to a profile or profile photo update. */
public class EditProfileData {
    private final boolean successful;
    private final boolean updateLocalValues;
    private final String successMessage;
    private final String errorMessage;
    private final String firstName;
    private final String lastName;
    private final String officeName;
    private final String phoneNumber;
    private final String emailAddress;
    private final String photoUrl;

    public EditProfileData(JSONObject json) {
        // Success only when "status" is exactly "success"; any other value or a missing key means
        // failure.
        successful = "success".equals(json.optString("status"));
        updateLocalValues = json.optBoolean("update_local_values");
        // optString yields "" for a missing key, so the messages and profile fields are never
        // null.
        successMessage = json.optString("message");
        errorMessage = json.optString("error");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        officeName = json.optString("office_name");
        phoneNumber = json.optString("phone_number");
        emailAddress = json.optString("email_address");
        // Unlike the other text fields, the photo URL falls back to null when missing.
        photoUrl = json.optString("photo_url", null);
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public boolean shouldUpdateLocalValues() {
        // Local values are updated only on success, even if the flag is set on a failure.
        return successful && updateLocalValues;
    }

    public boolean showSuccessDialog() {
        // A success message needs both a successful status and non-empty text; the error dialog
        // mirrors this for failures.
        return successful && !TextUtils.isEmpty(successMessage);
    }

    public boolean showErrorDialog() {
        return !successful && !TextUtils.isEmpty(errorMessage);
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOfficeName() {
        return officeName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
