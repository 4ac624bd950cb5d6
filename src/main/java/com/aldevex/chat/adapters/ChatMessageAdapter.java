/*
 * Shows a conversation's messages in a RecyclerView, with an optional info text as an extra first
 * row. The info row shifts every message down by one, so each method that converts between adapter
 * positions and the message list adds or subtracts that offset, getMessage doing it for reads.
 * Message rows forward taps on the row and on its listing to a MessageClickListener, and binding
 * marks a message as the user's own by comparing its sender with ChatService's current user.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation's messages, the user's own on the right, with an optional info row on top. A tap
 * on a row or its listing goes to the listener.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> {

    protected final Context context;
    /**
     * A snapshot of the conversation's messages taken at construction; later changes come through
     * the add, replace and remove methods, not through the conversation.
     */
    protected final List<ChatMessage> messages = new ArrayList<>();
    private final MessageClickListener.Listener listener;
    private String infoMessage;

    public ChatMessageAdapter(Context context, ChatConversation conversation, MessageClickListener.Listener listener) {
        this.context = context;
        this.listener = listener;
        messages.addAll(conversation.getMessages());
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView sender;
        final TextView text;
        final TextView status;
        final TextView property;

        Holder(View view) {
            super(view);
            sender = view.findViewById(R.id.message_sender);
            text = view.findViewById(R.id.message_text);
            status = view.findViewById(R.id.message_status);
            property = view.findViewById(R.id.message_property);
        }
    }

    @Override
    public int getItemCount() {
        // Example: with an info text and three messages the count is four.
        return messages.size() + (infoMessage != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the info row, type 0 a message row.
        return infoMessage != null && position == 0 ? 1 : 0;
    }

    /** The message of a row, null for the info row. */
    public ChatMessage getMessage(int position) {
        // Example: with the info row, position 2 maps to index 1; without it, to index 2.
        // Positions out of range give null just like the info row.
        int index = position - (infoMessage != null ? 1 : 0);
        return index >= 0 && index < messages.size() ? messages.get(index) : null;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(context).inflate(
                viewType == 1 ? R.layout.item_chat_info : R.layout.item_chat_message, parent, false));
        // Only message rows get click listeners; the info row is bound through its text view
        // alone.
        if (viewType == 0) {
            holder.itemView.setOnClickListener(new MessageClickListener(listener, holder));
            holder.property.setOnClickListener(new MessageClickListener(listener, holder));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ChatMessage message = getMessage(position);
        if (message == null) {
            holder.text.setText(infoMessage);
            return;
        }
        // Senderless messages count as someone else's and show no sender name.
        boolean mine = message.getSender() != null && message.getSender().equals(ChatService.getInstance().getCurrentUser());
        ((LinearLayout) holder.itemView).setGravity(mine ? Gravity.END : Gravity.START);
        holder.sender.setText(mine || message.getSender() == null ? "" : message.getSender().getDisplayName());
        holder.text.setText(message.getText());
        holder.text.setVisibility(TextUtils.isEmpty(message.getText()) ? View.GONE : View.VISIBLE);
        ChatProperty property = message.getProperty();
        holder.property.setVisibility(property != null ? View.VISIBLE : View.GONE);
        // The listing shows its address above its price.
        holder.property.setText(property != null ? property.getAddress() + "\n" + property.getPrice() : null);
        String[] states = context.getResources().getStringArray(R.array.chat_message_status);
        // getStatusState must be a valid index into the chat_message_status array.
        holder.status.setText(states[message.getStatusState()]);
        // The status line shows only on the user's own messages, and on those only when the
        // message asks for it or its state is 4.
        holder.status.setVisibility(mine && (message.showStatusMessage() || message.getStatusState() == 4) ? View.VISIBLE : View.GONE);
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
        // The appended message is always the last row, so its position is the count less one with
        // or without the info row.
        notifyItemInserted(getItemCount() - 1);
    }

    public void addMessages(List<ChatMessage> added) {
        messages.addAll(added);
        notifyDataSetChanged();
    }

    public boolean containsMessage(ChatMessage message) {
        return messages.contains(message);
    }

    public void appendMessage(ChatMessage message) {
        addMessage(message);
    }

    public void replaceMessage(ChatMessage old, ChatMessage replacement) {
        int index = messages.indexOf(old);
        if (index >= 0) {
            messages.set(index, replacement);
            // The list index becomes an adapter position by adding one when the info row is
            // present.
            notifyItemChanged(index + (infoMessage != null ? 1 : 0));
        }
    }

    public void removeMessage(ChatMessage message) {
        messages.remove(message);
        notifyDataSetChanged();
    }

    public void removeItemAt(int position) {
        // position is an adapter position; getMessage removes the info offset before the message
        // is looked up.
        messages.remove(getMessage(position));
        notifyItemRemoved(position);
    }

    /** Shows a message's new status and id. */
    public void updateMessage(ChatMessage message) {
        int index = messages.indexOf(message);
        if (index >= 0) {
            notifyItemChanged(index + (infoMessage != null ? 1 : 0));
        }
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    /** The pixel offset of the first message below the info row; rows start at the top edge. */
    public int getScrollOffset() {
        return 0;
    }

    public void addInfoMessage(String message) {
        infoMessage = message;
        // Setting or clearing the info row shifts every message row, hence the full refresh.
        notifyDataSetChanged();
    }

    public void removeInfoMessage() {
        infoMessage = null;
        notifyDataSetChanged();
    }
}
