/*
 * Creates, updates and deletes saved searches; each public method delegates to send, and the three
 * differ only in the path suffix, the HTTP method and whether criteria are given.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The account's saved searches on the app's server (/account/searches): each has a name and its
 * criteria as the search's JSON params. Runs off the main thread.
 */
public class SavedSearchHttpApi {

    /** The server's answer, with the id of the search it saved. */
    public static class SavedSearchStatus extends ResponseStatus {
        private final String searchId;

        SavedSearchStatus(JSONObject json) {
            super(json);
            // optString leaves the id as an empty string when the answer has none.
            searchId = json.optString("searchId");
        }

        public boolean isSuccessful() {
            return "success".equals(getStatus());
        }

        public String getSearchId() {
            return searchId;
        }
    }

    public SavedSearchStatus createSavedSearch(String name, FilterCriteria criteria) throws AldeVexException, IOException {
        // An empty suffix posts to the collection itself.
        return send("", name, criteria, BaseHttpService.HttpMethod.POST);
    }

    public SavedSearchStatus updateSavedSearch(String id, String name, FilterCriteria criteria) throws AldeVexException, IOException {
        return send("/" + id, name, criteria, BaseHttpService.HttpMethod.PUT);
    }

    public SavedSearchStatus deleteSavedSearch(String id) throws AldeVexException, IOException {
        // Null criteria make send skip the form fields, so only the method and the id in the path
        // go out.
        return send("/" + id, null, null, BaseHttpService.HttpMethod.DELETE);
    }

    private static SavedSearchStatus send(String path, String name, FilterCriteria criteria, BaseHttpService.HttpMethod method) throws AldeVexException, IOException {
        Map<String, String> form = new HashMap<>();
        // The name is sent only with criteria, so an update given null criteria sends an empty
        // form too.
        if (criteria != null) {
            JsonObject params = new JsonObject();
            SearchParamBuilder.buildJsonParams(criteria, params);
            form.put("name", name);
            // The criteria go as one form field holding the search's JSON params as text.
            form.put("criteria", params.toString());
        }
        // The answer must be a JSON object; SavedSearchStatus reads its searchId.
        return BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/account/searches" + path, form, method,
                body -> new SavedSearchStatus(new JSONObject(body)));
    }
}
