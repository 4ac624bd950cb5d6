/*
 * Shows chat conversations as plain text rows in a RecyclerView. A fresh list gets a placeholder
 * row for a new conversation at the top. Tapping a row posts a ChatListEvent for that conversation
 * on the event bus. getConversations returns the adapter's own list, placeholder included, which
 * is why restored lists skip adding another.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.R;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.events.EventBusManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent-conversations panel: a new conversation first, then the user's conversations. A tap
 * asks for a chat about the listing in that conversation.
 */
public class RecentConversationsAdapter extends RecyclerView.Adapter<RecentConversationsAdapter.Holder> {
    private final Context context;
    private final List<ChatConversation> conversations = new ArrayList<>();

    public RecentConversationsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns true even when the placeholder is the only row.
     */
    public boolean hasItems() {
        return !conversations.isEmpty();
    }

    public List<ChatConversation> getConversations() {
        return conversations;
    }

    /** Restored lists already hold their placeholder. */
    public void setConversations(List<ChatConversation> list, boolean restored) {
        conversations.clear();
        // Two fetched conversations give three rows with the placeholder first. Passing those
        // three rows back with restored true keeps three rows, not four.
        if (!restored) {
            conversations.add(ChatConversation.getNewConversationPlaceholder());
        }
        conversations.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.listing_widget_padding);
        view.setPadding(padding, padding, padding, padding);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final ChatConversation conversation = conversations.get(position);
        // The placeholder row shows a fixed string; any other row asks its conversation for a
        // title relative to the current chat user.
        holder.title.setText(conversation.isPlaceholderConversation() ? context.getString(R.string.listing_new_conversation)
                : conversation.getConversationTitle(ChatService.getInstance().getCurrentUser()));
        // The click listener is set again on every bind, so a recycled row posts its current
        // conversation.
        holder.title.setOnClickListener(v -> EventBusManager.post(new ChatListEvent(conversation, true)));
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
