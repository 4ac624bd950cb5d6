package com.aldevex.apis.client;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.MLS;
import com.aldevex.models.ResponseStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/** Calls on the app's server that need no login. */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /** Asks the server (config "mraForgotPasswordUrl") to mail a reset link; null when the request fails. */
    public ResponseStatus requestPasswordReset(String email) {
        Map<String, String> form = new HashMap<>();
        form.put("email_address", email);
        try {
            return BaseHttpService.getInstance().request(AppConfig.getInstance().getString("mraForgotPasswordUrl"), form,
                    BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
        } catch (AldeVexException | IOException e) {
            Timber.e(e, "Password reset request failed");
            return null;
        }
    }

    /** Suggestions for typed text (config "searchSuggestionsUrl"), the filter naming the statuses to include; null when the request fails. */
    public List<MraSearchItem> searchSuggestions(String query, String filter) {
        Map<String, String> params = new HashMap<>();
        params.put("q", query);
        params.put("filter", filter);
        try {
            return BaseHttpService.getInstance().request(AppConfig.getInstance().getString("searchSuggestionsUrl"), params,
                    BaseHttpService.HttpMethod.GET, MraSearchItem::listFromJson);
        } catch (AldeVexException | IOException e) {
            Timber.e(e, "Suggestions failed");
            return null;
        }
    }

    /** Brands the logged-in account to the agent (none removes it); the agent id the server keeps. */
    public String brandToAgent(Agent agent) throws JSONException, IOException {
        Map<String, String> form = new HashMap<>();
        form.put("agent_id", agent != null ? agent.getAgentId() : "");
        try {
            String answer = HttpUtil.readResponse(BaseHttpService.getInstance().post(BaseApplication.getBaseUrl() + "/account/brand", form));
            return new JSONObject(answer).getString("agentId");
        } catch (AldeVexException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The MLSes by group (GET /mls/list): "_nearby" those near the location, then by state; null when the request fails. */
    public Map<String, ArrayList<MLS>> getMlsList(double latitude, double longitude) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        try {
            JSONObject answer = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/mls/list", params,
                    BaseHttpService.HttpMethod.GET, JSONObject::new);
            Map<String, ArrayList<MLS>> groups = new LinkedHashMap<>();
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String group = keys.next();
                JSONArray items = answer.getJSONArray(group);
                ArrayList<MLS> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    // the list shows the nearby ones under "Nearby"
                    list.add(new MLS(items.getJSONObject(i), "_nearby".equalsIgnoreCase(group) ? "Nearby" : group));
                }
                groups.put(group, list);
            }
            return groups;
        } catch (AldeVexException | IOException | JSONException e) {
            Timber.e(e, "MLS list failed");
            return null;
        }
    }
}
