/*
 * Forwards a tap to the listener with the tapped view and the holder's adapter position, read at
 * tap time so it follows rows inserted or removed above; RecyclerView gives NO_POSITION while that
 * position is unknown.
 */
package com.aldevex.chat.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Tells the listener which row (and which view of it) was tapped. */
public class MessageClickListener implements View.OnClickListener {

    public interface Listener {
        void onMessageClicked(View view, int position);
    }

    private final Listener listener;
    private final RecyclerView.ViewHolder holder;

    public MessageClickListener(Listener listener, RecyclerView.ViewHolder holder) {
        this.listener = listener;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        listener.onMessageClicked(v, holder.getAdapterPosition());
    }
}
