package com.aldevex.chat.models;

/** The one "typing" row shown while the other side is busy. */
public class ChatProgressMessage extends ChatMessage {

    private static final ChatProgressMessage INSTANCE = new ChatProgressMessage();

    private ChatProgressMessage() {
        super(null, "", "progress");
    }

    public static ChatProgressMessage getInstance() {
        return INSTANCE;
    }
}
