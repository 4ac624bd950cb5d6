/*
 * Lists ChatService's conversations in a RecyclerView, recomputing the rows from the service on
 * every call and hiding those in the swiped set. Two kinds of choice live here: one highlighted
 * conversation kept by id, and in selection mode a set of checked conversations; the listener
 * hears when selection mode starts and ends. Deleting checked conversations only hides them here,
 * and refreshData later drops from the hidden set whatever the service no longer holds.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.events.EventBusManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The conversations ChatService holds, less those swiped away. A tap selects one (a
 * ChatListEvent, user-selected when it is the one already selected); a long press starts selection mode, where taps mark conversations to delete.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.Holder> {

    public interface ConversationAdapterListener {
        void setSelectionMode(boolean selectionMode, int previouslySelectedCount);
    }

    private final Context context;
    private final boolean highlightSelection;
    private final ConversationAdapterListener listener;
    /**
     * Hidden conversations, from swipes or deletions, until refreshData finds them gone from the
     * service or restoreConversation puts one back.
     */
    private final Set<ChatConversation> swiped = new HashSet<>();
    private final Set<ChatConversation> selected = new HashSet<>();
    private boolean selectionMode;
    /**
     * Kept as an id and resolved through ChatService, so the highlight survives the list being
     * reloaded with new objects.
     */
    private String selectedConversationId;
    private boolean hasTemporaryConversation;

    public ConversationAdapter(Context context, boolean highlightSelection, ConversationAdapterListener listener) {
        this.context = context;
        this.highlightSelection = highlightSelection;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;
        final TextView time;
        final TextView unread;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.conversation_title);
            message = view.findViewById(R.id.conversation_message);
            time = view.findViewById(R.id.conversation_time);
            unread = view.findViewById(R.id.conversation_unread);
        }
    }

    public List<ChatConversation> getConversations() {
        List<ChatConversation> conversations = ChatService.getInstance().getConversations();
        // The service hands out a copy, so removing the hidden ones leaves its list untouched;
        // rows follow the service's order, which saveConversation keeps newest first.
        conversations.removeAll(swiped);
        return conversations;
    }

    @Override
    public int getItemCount() {
        return getConversations().size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final ChatConversation conversation = getConversations().get(position);
        ChatMessage last = conversation.getLastMessage();
        holder.title.setText(conversation.getConversationTitle(ChatService.getInstance().getCurrentUser()));
        holder.message.setText(last != null ? last.getText() : "");
        holder.time.setText(last != null ? DateUtils.getRelativeTimeSpanString(last.getSentTime().getTime()) : "");
        holder.unread.setText(String.valueOf(conversation.getUnreadMessageCount()));
        holder.unread.setVisibility(conversation.hasUnreadMessages() ? View.VISIBLE : View.GONE);
        // In selection mode a row shows whether it is checked; otherwise only the selected id is
        // highlighted, and only when highlightSelection is on.
        holder.itemView.setActivated(selectionMode ? selected.contains(conversation)
                : highlightSelection && conversation.getId().equals(selectedConversationId));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    // Toggle: remove returns false when the conversation was not checked, and it
                    // is then added.
                    if (!selected.remove(conversation)) {
                        selected.add(conversation);
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    // Whether this is the already selected conversation is decided before
                    // selectConversation changes the id, so a second tap on the same row posts
                    // true.
                    EventBusManager.post(new ChatListEvent(conversation, conversation.equals(getSelectedConversation())));
                    selectConversation(conversation);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectionMode) {
                    selectionMode = true;
                    selected.add(conversation);
                    notifyDataSetChanged();
                    // Selection mode starts with the pressed conversation checked, and 0 because
                    // nothing was deleted; returning true consumes the press so no click follows.
                    listener.setSelectionMode(true, 0);
                }
                return true;
            }
        });
    }

    /** Leaves selection mode; with deleted, the selected conversations are gone and are counted. */
    public void setSelectionMode(boolean deleted) {
        // The count is taken before the set is cleared. Example: three checked and deleted give
        // setSelectionMode(false, 3) on the listener and hide those three; cancelling gives 0 and
        // hides nothing.
        int count = deleted ? selected.size() : 0;
        if (deleted) {
            swiped.addAll(selected);
        }
        selected.clear();
        selectionMode = false;
        notifyDataSetChanged();
        listener.setSelectionMode(false, count);
    }

    public ChatConversation[] getSelectedConversations() {
        return selected.toArray(new ChatConversation[0]);
    }

    public void setSelectedConversationId(String selectedConversationId) {
        this.selectedConversationId = selectedConversationId;
    }

    public ChatConversation getSelectedConversation() {
        // Null when no id is selected or the id is no longer among the service's conversations.
        return ChatService.getInstance().getConversation(selectedConversationId);
    }

    public void selectConversation(ChatConversation conversation) {
        selectedConversationId = conversation.getId();
        notifyDataSetChanged();
    }

    public void highlightConversation(ChatConversation conversation) {
        selectConversation(conversation);
    }

    public void resetSelection() {
        selectedConversationId = null;
        notifyDataSetChanged();
    }

    /** Hides a swiped conversation until it is deleted or put back. */
    public void markSwiped(ChatConversation conversation) {
        swiped.add(conversation);
        notifyDataSetChanged();
    }

    /** Puts a swiped conversation back at its position (undo). */
    public void restoreConversation(ChatConversation conversation, int position) {
        swiped.remove(conversation);
        // position must be where the conversation reappears in getConversations, so the rows and
        // the notification agree.
        notifyItemInserted(position);
    }

    public void refreshData() {
        // Keeps only hidden conversations the service still holds, so the set does not grow with
        // ones already removed.
        swiped.retainAll(ChatService.getInstance().getConversations());
        notifyDataSetChanged();
    }

    public boolean hasTemporaryConversation() {
        return hasTemporaryConversation;
    }

    public void setHasTemporaryConversation(boolean hasTemporaryConversation) {
        this.hasTemporaryConversation = hasTemporaryConversation;
    }

    public void removeTemporaryConversation() {
        hasTemporaryConversation = false;
    }
}
