/*
 * Requests the customer's share info for an agent in the background and delivers the parsed
 * ShareInfo, or null, to the listener on the main thread.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.ShareInfo;

import org.json.JSONObject;

import java.util.Collections;

import timber.log.Timber;

/** Fetches the app's share text for the agent (none without an agent id); the listener gets null on failure. */
public class ShareRequest extends AsyncTask<Void, Void, ShareInfo> {

    public interface ResultListener {
        void onResult(ShareInfo result);
    }

    private final String agentId;
    private final ResultListener listener;

    public ShareRequest(String agentId, ResultListener listener) {
        this.agentId = agentId;
        this.listener = listener;
    }

    @Override
    protected ShareInfo doInBackground(Void... params) {
        // The path ends with the config's customer short code; the agent goes as the "agent_id"
        // parameter of a GET.
        String url = BaseApplication.getBaseUrl() + "/homespotter/share_info/" + AppConfig.getInstance().getString("mraCustomerShortCode");
        try {
            return BaseHttpService.getInstance().request(url, Collections.singletonMap("agent_id", agentId), BaseHttpService.HttpMethod.GET,
                    body -> new ShareInfo(new JSONObject(body)));
        } catch (Exception e) {
            Timber.e(e, "Share info request failed");
            // Failures are logged and become null, so the listener still hears that the request
            // finished.
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShareInfo result) {
        listener.onResult(result);
    }
}
