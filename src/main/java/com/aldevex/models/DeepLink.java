package com.aldevex.models;

import com.aldevex.chat.models.ChatProperty;

/** A link into the app: the listing it opens. */
public class DeepLink {

    private final String propertyUid;

    private DeepLink(String propertyUid) {
        this.propertyUid = propertyUid;
    }

    public static DeepLink fromProperty(ChatProperty property) {
        return new DeepLink(property.getUid());
    }

    public String getPropertyUid() {
        return propertyUid;
    }
}
