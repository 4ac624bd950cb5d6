/*
 * Inflates a bar of participant chips with a search field and an add button, and reports changes
 * to a ContactBarListener. setParticipants rebuilds the chips from a set, and addParticipant adds
 * one chip and clears the search. Read-only mode hides the search and the add button and makes
 * chip taps do nothing. Whether the bar is read-only follows whether the conversation is a
 * placeholder. The listener must be set before the add button or a chip is tapped.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.Set;

/**
 * The recipients of a conversation. While editable, a tap on one removes it, typing searches the
 * contacts and the add button opens the contact picker.
 */
public class ChatContactBar extends LinearLayout {

    public interface ContactBarListener {
        void onContactSearchTextChanged(CharSequence text);

        void onParticipantAdded(ChatParticipant participant);

        void onParticipantRemoved(String participantId);

        void onAddContactClicked();
    }

    private final ViewGroup chips;
    private final EditText search;
    private final View addButton;
    private ContactBarListener listener;
    /**
     * Read when a chip is tapped, not when it is made, so switching modes also affects chips
     * already shown.
     */
    private boolean readOnly;

    public ChatContactBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.chat_contact_bar, this, true);
        chips = findViewById(R.id.contact_bar_participants);
        search = findViewById(R.id.contact_bar_search);
        addButton = findViewById(R.id.contact_bar_add);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing non-empty search text in addParticipant also reports the now empty text
                // here.
                if (listener != null) {
                    listener.onContactSearchTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddContactClicked();
            }
        });
    }

    public void setContactBarListener(ContactBarListener listener) {
        this.listener = listener;
    }

    public void setParticipants(Set<ChatParticipant> participants, ChatParticipant currentUser) {
        chips.removeAllViews();
        for (ChatParticipant participant : participants) {
            addParticipant(participant, currentUser);
        }
    }

    public void addParticipant(final ChatParticipant participant, ChatParticipant currentUser) {
        // The search is cleared even when the participant is then skipped, so choosing anyone
        // empties it.
        search.setText("");
        // The current user and the placeholder participant get no chip. equals decides this, so an
        // equal but separate object is skipped too.
        if (participant.equals(currentUser) || participant.equals(ChatParticipant.getPlaceholder())) {
            return;
        }
        TextView chip = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.chat_contact_chip, chips, false);
        chip.setText(participant.getDisplayName());
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readOnly) {
                    // The chip leaves the bar before the listener hears about it, and the listener
                    // gets only the id.
                    chips.removeView(v);
                    listener.onParticipantRemoved(participant.getId());
                }
            }
        });
        chips.addView(chip);
    }

    public void setReadOnlyMode(boolean readOnly) {
        this.readOnly = readOnly;
        search.setVisibility(readOnly ? GONE : VISIBLE);
        addButton.setVisibility(readOnly ? GONE : VISIBLE);
    }

    /** A conversation the server has can't change its participants. */
    public void setReadOnlyMode(ChatConversation conversation) {
        // A placeholder conversation stays editable; any other conversation is read-only.
        setReadOnlyMode(!conversation.isPlaceholderConversation());
    }

    /** Picking the recipients of a new conversation. */
    public void showComposeMode() {
        setReadOnlyMode(false);
        // Focus goes to the search field so typing starts a contact search.
        search.requestFocus();
    }

    /** Showing who is in a group conversation. */
    public void showGroupMode() {
        setReadOnlyMode(true);
    }

    /** Shows the recent conversations (the list beside the bar) to pick from. */
    public void showRecentContacts() {
        // Looks in the parent rather than in this bar for the list, and does nothing if the parent
        // lacks one.
        View recent = ((View) getParent()).findViewById(R.id.contacts_list);
        if (recent != null) {
            recent.setVisibility(VISIBLE);
        }
    }

    /** Search text typed but not yet made a participant. */
    public boolean hasPendingInput() {
        // True while the search field holds any text at all, even only spaces.
        return search.length() > 0;
    }
}
