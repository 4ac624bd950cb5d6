package com.aldevex.widgets;

/** A reply the user can tap instead of typing; ChatButtonContainer shows it. */
public class ChatButton {

    private final String text;

    public ChatButton(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
