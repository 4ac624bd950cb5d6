/*
 * Runs the agent lookup in the background through ChatService and hands the result to the listener
 * on the main thread, where null means the lookup failed.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.http.BaseHttpService.HttpMethod;
import com.aldevex.models.Agent;

import java.util.Collections;

import timber.log.Timber;

/** Looks an agent up by id on the server. */
public class AgentLookupTask extends AsyncTask<String, Void, Agent> {

    public interface Listener {
        void onLookupFailed();

        void onAgentFound(Agent agent);
    }

    private final Listener listener;

    public AgentLookupTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Agent doInBackground(String... agentIds) {
        try {
            // Only the first id given to execute is used; the JSON reply is parsed into an Agent
            // with the chat models' Gson.
            return ChatModel.GSON.fromJson(ChatService.request(HttpMethod.GET, "agent", Collections.singletonMap("id", agentIds[0])), Agent.class);
        } catch (Exception e) {
            Timber.e(e, "Agent lookup failed");
            // Any failure, whether in the network call or in parsing, is logged and turned into
            // null, so onPostExecute reports onLookupFailed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Agent agent) {
        if (agent != null) {
            listener.onAgentFound(agent);
        } else {
            listener.onLookupFailed();
        }
    }
}
