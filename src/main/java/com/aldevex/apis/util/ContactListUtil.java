package com.aldevex.apis.util;

import com.aldevex.apis.IMraContact;

import java.util.ArrayList;
import java.util.List;

/** Orders contacts as the contacts list shows them. */
public final class ContactListUtil {

    private ContactListUtil() {
    }

    /** A copy sorted by last name, then first name, ignoring case. */
    public static List<IMraContact> sortContacts(List<IMraContact> contacts) {
        List<IMraContact> sorted = new ArrayList<>(contacts);
        sorted.sort((a, b) -> {
            int byLast = a.getLastName().compareToIgnoreCase(b.getLastName());
            return byLast != 0 ? byLast : a.getFirstName().compareToIgnoreCase(b.getFirstName());
        });
        return sorted;
    }
}
