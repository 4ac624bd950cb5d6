/*
 * Posts the conversation's id to the server's read endpoint on a background thread and, if that
 * succeeds, sets the local unread count to 0. A failure is logged and returns null, and in that
 * case onPostExecute skips the listener, so the listener only hears of successes.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.http.BaseHttpService.HttpMethod;

import java.util.Collections;

import timber.log.Timber;

/** Marks a conversation's messages read on the server. */
public class MarkReadTask extends AsyncTask<ChatConversation, Void, ChatConversation> {

    public interface Listener {
        void onConversationRead(ChatConversation conversation);
    }

    private final Listener listener;

    public MarkReadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ChatConversation doInBackground(ChatConversation... conversations) {
        try {
            ChatService.request(HttpMethod.POST, "read", Collections.singletonMap("conversationId", conversations[0].getId()));
            // Set only after the request returned, so a failed request leaves the local count as
            // it was.
            conversations[0].setUnreadMessageCount(0);
            return conversations[0];
        } catch (Exception e) {
            Timber.e(e, "Marking a conversation read failed");
            return null;
        }
    }

    @Override
    protected void onPostExecute(ChatConversation conversation) {
        if (conversation != null) {
            listener.onConversationRead(conversation);
        }
    }
}
