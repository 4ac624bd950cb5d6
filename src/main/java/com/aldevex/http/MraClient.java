package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.chat.models.ChatModel;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.RosterAgent;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app server's agent roster. */
public class MraClient {

    /** The roster's agents whose name, office or id matches the query; an empty query lists them all. */
    public List<RosterAgent> searchRosterAgents(String query) throws AldeVexException, IOException {
        String url = BaseApplication.getBaseUrl() + "/homespotter/roster/" + AppConfig.getInstance().getString("mraCustomerShortCode");
        return BaseHttpService.getInstance().request(url, Collections.singletonMap("q", query), BaseHttpService.HttpMethod.GET,
                body -> Arrays.asList(ChatModel.GSON.fromJson(JsonParser.parseString(body).getAsJsonObject().get("agents"), RosterAgent[].class)));
    }
}
