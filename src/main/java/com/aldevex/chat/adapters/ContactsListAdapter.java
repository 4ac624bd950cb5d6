/*
 * Lists conversations as plain one-line text rows, each titled as the conversation looks to
 * currentUser. The list is held by reference, so changes the caller makes show after
 * notifyDataSetChanged; item ids are simply positions.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.List;

/** Recent conversations to continue, by the other participants' names. */
public class ContactsListAdapter extends BaseAdapter {

    private final Context context;
    private final ChatParticipant currentUser;
    private final List<ChatConversation> conversations;

    public ContactsListAdapter(Context context, ChatParticipant currentUser, List<ChatConversation> conversations) {
        this.context = context;
        this.currentUser = currentUser;
        this.conversations = conversations;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_list_item_1 is a TextView, which the cast below relies on; a
            // recycled row is reused as it is.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(conversations.get(position).getConversationTitle(currentUser));
        return convertView;
    }
}
