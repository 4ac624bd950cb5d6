package com.aldevex.chat;

import android.app.Activity;
import android.content.Intent;

import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushNotificationManager;
import com.aldevex.events.ChatReadyEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.search.HomeAnnotation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat state of the app: the chat user and the bot, the conversations loaded from the server,
 * and the listing being shared. Its requests go to the server's /chat/ endpoints with the login's
 * token.
 */
public class ChatService {

    private static ChatService instance;

    private static final ChatParticipant DEFAULT_BOT = new ChatParticipant("bot", "Assistant");

    private ChatParticipant currentUser;
    private ChatParticipant botUser;
    private boolean authenticated;
    private boolean loaded;
    private final List<ChatConversation> conversations = new ArrayList<>();
    private ChatConversation profile;
    private HomeAnnotation sharedAnnotation;
    private int unreadCount;

    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /** The bot that writes the server's and the onboarding's messages. */
    public static ChatParticipant getBotUser() {
        ChatParticipant bot = getInstance().botUser;
        return bot != null ? bot : DEFAULT_BOT;
    }

    /**
     * The chat login is missing or has expired: the onboarding logs in again and answers request
     * 99 (RESULT_CANCELED when the user leaves it, which allowCancellation permits).
     */
    public static void showAuthError(Activity activity, ChatAuthenticationException e, boolean allowCancellation) {
        getInstance().authenticated = false;
        Intent intent = new Intent().setClassName(activity, "com.aldevex.activities.ChatOnBoardingActivity");
        activity.startActivityForResult(intent.putExtra("allowCancellation", allowCancellation), 99);
    }

    /** A request to the server's /chat/path; a refused login is a ChatAuthenticationException. */
    public static JsonObject request(BaseHttpService.HttpMethod method, String path, Map<String, String> params) throws Exception {
        try {
            return BaseHttpService.create(ContentType.JSON).request(BaseApplication.getBaseUrl() + "/chat/" + path, params, method,
                    response -> JsonParser.parseString(response).getAsJsonObject());
        } catch (UnauthorizedException e) {
            getInstance().authenticated = false;
            throw new ChatAuthenticationException(e.getMessage());
        }
    }

    /** The chat account is set up: posted (sticky) as a ChatReadyEvent with the account's search id. */
    synchronized void setAccount(JsonObject account) {
        currentUser = ChatModel.GSON.fromJson(account.get("user"), ChatParticipant.class);
        botUser = ChatModel.GSON.fromJson(account.get("bot"), ChatParticipant.class);
        authenticated = true;
        EventBusManager.postSticky(new ChatReadyEvent(true, account.has("searchId") ? account.get("searchId").getAsString() : null));
    }

    /** Forgets the user and what was loaded, for the next login. */
    public synchronized void reset() {
        currentUser = null;
        authenticated = false;
        loaded = false;
        conversations.clear();
        profile = null;
        unreadCount = 0;
    }

    /** The chat account, null until the server has accepted the login. */
    public ChatParticipant getAccount() {
        return authenticated ? currentUser : null;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** Whether the conversations came from the server. */
    public boolean isLoaded() {
        return loaded;
    }

    public ChatParticipant getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(ChatParticipant currentUser) {
        this.currentUser = currentUser;
    }

    /** The onboarding's conversation. */
    public ChatConversation getProfile() {
        if (profile == null) {
            profile = new ChatConversation();
        }
        return profile;
    }

    public synchronized List<ChatConversation> getConversations() {
        return new ArrayList<>(conversations);
    }

    synchronized void setConversations(List<ChatConversation> loadedConversations) {
        conversations.clear();
        conversations.addAll(loadedConversations);
        loaded = true;
        refreshUnreadCount();
    }

    public synchronized ChatConversation getConversation(String id) {
        for (ChatConversation conversation : conversations) {
            if (conversation.getId() != null && conversation.getId().equals(id)) {
                return conversation;
            }
        }
        return null;
    }

    /** The conversation of exactly these participants, if there is one. */
    public synchronized ChatConversation findConversation(Set<ChatParticipant> participants) {
        for (ChatConversation conversation : conversations) {
            if (conversation.getParticipants().equals(participants)) {
                return conversation;
            }
        }
        return null;
    }

    /** Keeps a conversation the server knows (one with an id), newest first. */
    public synchronized void saveConversation(ChatConversation conversation) {
        if (conversation.getId() != null) {
            conversations.remove(conversation);
            conversations.add(0, conversation);
        }
    }

    synchronized void removeConversation(ChatConversation conversation) {
        conversations.remove(conversation);
    }

    /** The conversation on screen (null for none), whose messages need no notification. */
    public void setActiveConversation(ChatConversation activeConversation) {
        PushNotificationManager.setActiveConversationId(activeConversation != null ? activeConversation.getId() : "");
    }

    /** Everyone the user has a conversation with. */
    public synchronized List<ChatParticipant> getContacts() {
        Set<ChatParticipant> contacts = new LinkedHashSet<>();
        for (ChatConversation conversation : conversations) {
            contacts.addAll(conversation.getParticipants());
        }
        contacts.remove(currentUser);
        return new ArrayList<>(contacts);
    }

    public HomeAnnotation getSharedAnnotation() {
        return sharedAnnotation;
    }

    public void setSharedAnnotation(HomeAnnotation sharedAnnotation) {
        this.sharedAnnotation = sharedAnnotation;
    }

    public synchronized void refreshUnreadCount() {
        unreadCount = 0;
        for (ChatConversation conversation : conversations) {
            unreadCount += conversation.getUnreadMessageCount();
        }
    }

    /** Unread messages over all conversations. */
    public int getUnreadCount() {
        return unreadCount;
    }
}
