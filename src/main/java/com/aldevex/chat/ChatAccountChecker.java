/*
 * Runs the chat's blocking server calls and feeds their answers into ChatService, wrapping each
 * outcome in a ChatResult so callers get failures as values instead of exceptions. Loading the
 * account through ChatService.setAccount marks the login accepted and posts the sticky ready
 * event; fetching conversations first loads the account when ChatService is not yet authenticated,
 * then replaces the held list. Deleting returns nothing and only logs a failure.
 */
package com.aldevex.chat;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.http.BaseHttpService.HttpMethod;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/** The chat account and its conversation list on the server; called in the background. */
public class ChatAccountChecker {

    private static final ChatAccountChecker instance = new ChatAccountChecker();

    public static ChatAccountChecker getInstance() {
        return instance;
    }

    /** Loads the chat user and bot of the login. */
    public ChatResult<Boolean> checkAccount() {
        try {
            // The account JSON must hold user and bot objects; a refused login arrives here as
            // ChatAuthenticationException and becomes a false result.
            ChatService.getInstance().setAccount(ChatService.request(HttpMethod.GET, "account", null));
            return new ChatResult<>(true, null);
        } catch (Exception e) {
            return new ChatResult<>(false, e);
        }
    }

    public ChatResult<List<ChatConversation>> fetchConversations() {
        ChatService service = ChatService.getInstance();
        try {
            if (!service.isAuthenticated()) {
                service.setAccount(ChatService.request(HttpMethod.GET, "account", null));
            }
            JsonObject answer = ChatService.request(HttpMethod.GET, "conversations", null);
            List<ChatConversation> conversations = ChatModel.GSON.fromJson(answer.get("conversations"),
                    new TypeToken<List<ChatConversation>>() {}.getType());
            // Replaces the held list, marks it loaded and recounts the unread messages.
            service.setConversations(conversations);
            return new ChatResult<>(conversations, null);
        } catch (Exception e) {
            return new ChatResult<>(null, e);
        }
    }

    /** Takes the user out of the conversations; those the server keeps are kept here too. */
    public void deleteConversations(ChatConversation... conversations) {
        try {
            for (ChatConversation conversation : conversations) {
                // One DELETE per conversation, and the local copy goes only after its request
                // returns, so the first failure stops the loop and leaves that conversation and
                // all later ones in place.
                ChatService.request(HttpMethod.DELETE, "conversations", Collections.singletonMap("id", conversation.getId()));
                ChatService.getInstance().removeConversation(conversation);
            }
        } catch (Exception e) {
            Timber.e(e, "Deleting conversations failed");
        }
    }
}
