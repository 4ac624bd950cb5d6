/*
 * On a background thread it first creates the conversation from its participants' ids when it has
 * no id, then posts the text and any property to the messages endpoint. The answer is parsed as a
 * ChatMessage and passed to the held message's update. Back on the main thread the listener is
 * told first and the event bus after it, both with the same success flag.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.BaseHttpService.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Sends a message to the server, starting the conversation there first when it has no id yet. The
 * message takes the server's id, time and status, or status 4 (failed); a ChatMessageEvent tells
 * the screens.
 */
public class SendMessageTask extends AsyncTask<ChatMessage, Void, Boolean> {

    public interface Listener {
        void onMessageSent(boolean success, ChatMessage message, ChatConversation conversation);
    }

    private final ChatConversation conversation;
    private final Listener listener;
    private ChatMessage message;

    public SendMessageTask(ChatConversation conversation, Listener listener) {
        this.conversation = conversation;
        this.listener = listener;
    }

    /** The participants' ids, comma-separated. */
    static String ids(ChatConversation conversation) {
        // Follows the order of getParticipants: participants with ids a and b give a,b.
        List<String> ids = new ArrayList<>();
        for (ChatParticipant participant : conversation.getParticipants()) {
            ids.add(participant.getId());
        }
        return TextUtils.join(",", ids);
    }

    @Override
    protected Boolean doInBackground(ChatMessage... messages) {
        message = messages[0];
        try {
            String conversationId = conversation.getId();
            if (conversationId == null) {
                Map<String, String> params = new HashMap<>();
                params.put("participants", ids(conversation));
                // The answer's id field names the new conversation, and this request uses it as a
                // local value.
                conversationId = ChatService.request(HttpMethod.POST, "conversations", params).get("id").getAsString();
            }
            Map<String, String> params = new HashMap<>();
            params.put("conversationId", conversationId);
            params.put("text", message.getText());
            if (message.hasProperty()) {
                params.put("property", ChatModel.GSON.toJson(message.getProperty()));
            }
            // The whole answer is parsed as a ChatMessage before being passed to update.
            message.update(ChatModel.GSON.fromJson(ChatService.request(HttpMethod.POST, "messages", params), ChatMessage.class));
            return true;
        } catch (Exception e) {
            Timber.e(e, "Sending a message failed");
            // The failed status is set on the message itself before the listener and the event see
            // it.
            message.setStatusState(4);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onMessageSent(success, message, conversation);
        // Posted after the listener has run, so event subscribers see any changes the listener
        // made.
        EventBusManager.post(new ChatMessageEvent(conversation, message, success));
    }
}
