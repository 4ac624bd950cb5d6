/*
 * Shows an input and a send button that start a chat with one other user. Setup decides visibility
 * and stores the recipient id and listener that send relies on, so it must run first. A send
 * builds a new conversation of the signed-in user and the recipient and runs it through
 * SendMessageTask. On the callback it clears the input and logs the analytics event only on
 * success, and it always reports the result to the listener.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.config.AppConfig;

import java.util.HashSet;
import java.util.Set;

/** A one-line chat message to an agent, offered while the user is signed in to chat. */
public class InlineMessageView extends LinearLayout {

    public interface VisibilityListener {
        void onSendResult(boolean success);

        void onAvailabilityChanged(boolean available);
    }

    private final EditText input;
    private String userId;
    private VisibilityListener listener;
    private String category;
    private String action;
    private String label;

    public InlineMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText(R.string.send);
        send.setOnClickListener(v -> send());
        addView(send);
    }

    /** The agent to write to (the agent's chat id, and MLS id); shows the view only when chat can reach the agent. */
    public void setup(String userId, String targetUserId, VisibilityListener listener) {
        this.userId = userId;
        this.listener = listener;
        // Available only when the chat feature flag is on, chat is signed in and a recipient id is
        // set; the listener hears the same answer that drives visibility.
        boolean available = AppConfig.getInstance().getBoolean("mraEnableChat") && ChatService.getInstance().isAuthenticated()
                && !TextUtils.isEmpty(userId);
        setVisibility(available ? VISIBLE : GONE);
        listener.onAvailabilityChanged(available);
    }

    public void setRecipient(String hsAgentId, String mlsAgentId, VisibilityListener listener) {
        setup(hsAgentId, mlsAgentId, listener);
    }

    public void setSendToHint(String name) {
        input.setHint(getContext().getString(R.string.message_to, name));
    }

    /**
     * Stored for the event logged after a successful send; fields never set are passed on as null.
     */
    public void setAnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }

    public void setAnalyticsLabels(String category, String action, String label) {
        setAnalyticsEvent(category, action, label);
    }

    void send() {
        String text = input.getText().toString().trim();
        // Text that is empty after trimming sends nothing and tells the listener nothing.
        if (text.isEmpty()) {
            return;
        }
        ChatParticipant me = ChatService.getInstance().getCurrentUser();
        Set<ChatParticipant> participants = new HashSet<>();
        participants.add(me);
        participants.add(new ChatParticipant(userId, null));
        ChatConversation conversation = new ChatConversation();
        conversation.setParticipants(participants);
        // The callback clears the input only on success, so a failed message stays for another
        // try.
        new SendMessageTask(conversation, (success, message, c) -> {
            if (success) {
                input.setText(null);
                HsAnalytics.trackEvent(category, action, label);
            }
            listener.onSendResult(success);
        }).execute(new ChatMessage(me, text, null));
    }
}
