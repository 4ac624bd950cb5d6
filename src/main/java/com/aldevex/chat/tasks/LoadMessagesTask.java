/*
 * On a background thread it picks the request from the conversation's id, the reload flag and the
 * mode, then fetches at most PAGE_SIZE messages. The page is merged into the conversation's own
 * message list under a lock on the conversation, and the totals come from the same answer. A
 * failure is kept in a field instead of a result, and onPostExecute reports either the error or
 * the loaded conversation on the main thread.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.http.BaseHttpService.HttpMethod;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a conversation's messages from the server into it: the newest page, the messages since the
 * newest one loaded (scrollOnly, an update), or the page before the oldest one loaded (paging).
 */
public class LoadMessagesTask extends AsyncTask<ChatConversation, Void, ChatConversation> {

    public interface Listener {
        /** loadCount: the messages shown before the load; adapterPosition: the list's offset in pixels. */
        void onMessagesLoaded(ChatConversation conversation, int adapterPosition, int loadCount, boolean scrollOnly);

        void onLoadError(Exception e);

        void onMessagesUpdated();

        void showInfoMessage(String message);
    }

    /**
     * Sent as the limit of every request, in all three modes.
     */
    static final int PAGE_SIZE = 30;

    private final int loadCount;
    private final boolean scrollOnly;
    private final boolean paging;
    private final int scrollY;
    private final Listener listener;
    /**
     * Must be set before execute, and it only matters for a conversation that has no id.
     */
    private boolean reload;
    /**
     * Written by the background step and read by onPostExecute, which AsyncTask runs afterwards.
     */
    private Exception error;

    public LoadMessagesTask(int loadCount, boolean scrollOnly, boolean initialLoad, Listener listener) {
        this.loadCount = loadCount;
        this.scrollOnly = scrollOnly;
        this.paging = false;
        this.scrollY = 0;
        this.listener = listener;
    }

    /** Pages back from the oldest message shown; scrollY is the first row's top. */
    public LoadMessagesTask(int loadCount, int scrollY, int pages, Listener listener) {
        this.loadCount = loadCount;
        this.scrollOnly = false;
        this.paging = pages > 0;
        this.scrollY = scrollY;
        this.listener = listener;
    }

    /** A reload after the participants changed: the messages loaded are replaced. */
    public void setReload(boolean reload) {
        this.reload = reload;
    }

    @Override
    protected ChatConversation doInBackground(ChatConversation... conversations) {
        // Only the first conversation passed to execute is loaded.
        ChatConversation conversation = conversations[0];
        Map<String, String> params = new HashMap<>();
        if (conversation.getId() != null) {
            params.put("conversationId", conversation.getId());
        } else if (reload && !conversation.getParticipants().isEmpty()) {
            // the server may have a conversation of these participants that is not loaded here
            params.put("participants", SendMessageTask.ids(conversation));
        } else {
            // A conversation with no id and no reload is handed back unchanged, with no request,
            // and the listener still gets onMessagesLoaded.
            return conversation;
        }
        List<ChatMessage> messages = conversation.getMessages();
        params.put("limit", String.valueOf(PAGE_SIZE));
        ChatMessage newest = null;
        // Keeps the last message with a non-empty id, so local messages that have no id yet are
        // passed over. If there is none, an update request carries neither since nor before.
        for (ChatMessage message : messages) {
            if (!TextUtils.isEmpty(message.getId())) {
                newest = message;
            }
        }
        if (scrollOnly && newest != null) {
            // Epoch milliseconds: a newest message sent at 1000 ms asks for since=1000.
            params.put("since", String.valueOf(newest.getSentTime().getTime()));
        } else if (paging && !messages.isEmpty()) {
            // Takes the first message's time, relying on the list being ordered oldest first.
            params.put("before", String.valueOf(messages.get(0).getSentTime().getTime()));
        }
        try {
            JsonObject answer = ChatService.request(HttpMethod.GET, "messages", params);
            // A lookup by participants can answer with an existing conversation's id, which the
            // conversation then keeps.
            if (answer.has("conversationId")) {
                conversation.setId(answer.get("conversationId").getAsString());
            }
            List<ChatMessage> loaded = ChatModel.GSON.fromJson(answer.get("messages"), new TypeToken<List<ChatMessage>>() {}.getType());
            synchronized (conversation) {
                if (paging) {
                    // The older page goes in front, which keeps the list ordered oldest first.
                    messages.addAll(0, loaded);
                } else if (scrollOnly) {
                    // removeAll matches by equals, so a message that is both held and returned is
                    // not listed twice, and the returned copies go to the end.
                    messages.removeAll(loaded);
                    messages.addAll(loaded);
                } else {
                    // a draft being written stays last
                    ChatMessage draft = conversation.hasPendingPropertyDraft() ? conversation.getLastMessage() : null;
                    // The draft was read before this clear, because afterwards the list is empty.
                    messages.clear();
                    messages.addAll(loaded);
                    if (draft != null) {
                        messages.add(draft);
                    }
                }
                // Both counts are read in every mode. If either field is missing, the exception is
                // reported as a load error even though the messages were already merged.
                conversation.setTotalMessages(answer.get("totalMessages").getAsInt());
                conversation.setUnreadMessageCount(answer.get("unreadCount").getAsInt());
            }
        } catch (Exception e) {
            error = e;
        }
        return conversation;
    }

    @Override
    protected void onPostExecute(ChatConversation conversation) {
        if (error != null) {
            listener.onLoadError(error);
        } else {
            // scrollY reaches the listener as adapterPosition and is 0 when the first constructor
            // was used.
            listener.onMessagesLoaded(conversation, scrollY, loadCount, scrollOnly);
        }
    }
}
