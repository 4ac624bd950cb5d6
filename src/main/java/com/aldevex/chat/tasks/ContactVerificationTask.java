/*
 * Serializes the participants to JSON and posts them to the server's verify endpoint on a
 * background thread. It parses the answer's verifications list and hands it to the listener on the
 * main thread. Any exception, whether from the request or the parsing, is logged, so the listener
 * is still called once per run.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.http.BaseHttpService.HttpMethod;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/** Asks the server to check new contacts' full names (OK, REJECT or VERIFY each). */
public class ContactVerificationTask extends AsyncTask<Void, Void, List<ContactVerification>> {

    public interface Listener {
        void onVerificationComplete(List<ContactVerification> results);
    }

    private final List<ChatParticipant> participants;
    private final Listener listener;

    public ContactVerificationTask(List<ChatParticipant> participants, Listener listener) {
        this.participants = participants;
        this.listener = listener;
    }

    @Override
    protected List<ContactVerification> doInBackground(Void... voids) {
        try {
            // The whole participant list goes as one JSON string in the single form field
            // contacts.
            String contacts = ChatModel.GSON.toJson(participants);
            return ChatModel.GSON.fromJson(ChatService.request(HttpMethod.POST, "verify", Collections.singletonMap("contacts", contacts))
                    .get("verifications"), new TypeToken<List<ContactVerification>>() {}.getType());
        } catch (Exception e) {
            Timber.e(e, "Contact verification failed");
            // An empty list stands for a failed check, and the listener cannot tell it apart from
            // an answer with no verifications.
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(List<ContactVerification> results) {
        listener.onVerificationComplete(results);
    }
}
