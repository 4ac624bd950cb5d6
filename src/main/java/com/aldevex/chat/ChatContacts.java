/*
 * Reads the device's phone rows through the contacts provider and merges them into one
 * ChatParticipant per contact; search then matches those, optionally behind the chat's own
 * contacts from ChatService, by a case-insensitive substring. Without READ_CONTACTS both methods
 * see no device contacts.
 */
package com.aldevex.chat;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.core.content.ContextCompat;

import com.aldevex.chat.models.ChatParticipant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The device's contacts with phone numbers, as chat participants (none without READ_CONTACTS). */
public class ChatContacts {

    public static List<ChatParticipant> loadDeviceContacts(Activity activity) {
        // Keyed by contact id in first-seen order, so several phone rows of one contact fold into
        // one participant, and participants stay in name order.
        Map<String, ChatParticipant> contacts = new LinkedHashMap<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // A new mutable list, so search can still insert the chat contacts in front.
            return new ArrayList<>();
        }
        String[] columns = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
        // Rows come sorted by display name; the columns are read by index in the order of the
        // columns array.
        try (Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, columns, null, null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(2);
                ChatParticipant contact = contacts.get(cursor.getString(0));
                if (contact == null) {
                    // a device contact is reached by its first number
                    contact = new ChatParticipant(number, cursor.getString(1));
                    contact.setPhone(number);
                    contact.setFullName(cursor.getString(1));
                    contacts.put(cursor.getString(0), contact);
                }
                String label = Phone.getTypeLabel(activity.getResources(), cursor.getInt(3), cursor.getString(4)).toString();
                // Every number, the first included, goes into the phone map under its type label,
                // and a second number with the same label replaces the first. Example: rows (7,
                // Ann, 111, Mobile) then (7, Ann, 222, Work) give one Ann with phone 111 and both
                // map entries.
                contact.getPhoneMap().put(label, number);
            }
        }
        return new ArrayList<>(contacts.values());
    }

    /** Contacts whose name, phone or e-mail contains the text; the chat's own contacts too unless deviceOnly. */
    public static List<ChatParticipant> search(Activity activity, String text, boolean deviceOnly) {
        List<ChatParticipant> found = new ArrayList<>();
        List<ChatParticipant> contacts = loadDeviceContacts(activity);
        if (!deviceOnly) {
            // Chat contacts go first, so when one equals a device contact the chat one is kept and
            // the device duplicate skipped.
            contacts.addAll(0, ChatService.getInstance().getContacts());
        }
        // text must not be null; an empty text matches every contact.
        String query = text.toLowerCase();
        for (ChatParticipant contact : contacts) {
            String words = contact.getName() + " " + contact.getPhone() + " " + contact.getEmail();
            if (words.toLowerCase().contains(query) && !found.contains(contact)) {
                found.add(contact);
            }
        }
        return found;
    }
}
