/*
 * Fetches the user's chat conversations in the background through ChatAccountChecker, then hands
 * the list or the result's error to the callback on the main thread.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatAccountChecker;
import com.aldevex.chat.ChatResult;
import com.aldevex.chat.models.ChatConversation;

import java.util.List;

/** Loads the user's chat conversations for the details page's recent-conversations panel. */
public class RecentConversationsLoadTask extends AsyncTask<Void, Void, ChatResult<List<ChatConversation>>> {

    public interface Callback {
        void onLoaded(List<ChatConversation> conversations);

        void onError(Exception e);
    }

    private final Callback callback;

    public RecentConversationsLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ChatResult<List<ChatConversation>> doInBackground(Void... voids) {
        return ChatAccountChecker.getInstance().fetchConversations();
    }

    @Override
    protected void onPostExecute(ChatResult<List<ChatConversation>> result) {
        // The error is checked first, so a result that carries an error never reaches onLoaded,
        // even if it also holds data.
        if (result.hasError()) {
            callback.onError(result.getError());
        } else {
            callback.onLoaded(result.getData());
        }
    }
}
