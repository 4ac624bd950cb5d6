package com.aldevex.apis.mra.model;

import com.aldevex.apis.JsonParcelable;

import org.json.JSONObject;

/** One photo of a listing as the server's photo options list it. */
public class MraPhoto extends JsonParcelable {
    public MraPhoto(JSONObject json) {
        super(json);
    }

    public String getId() {
        return json.optString("id");
    }

    public String getUrl() {
        return json.optString("url");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public static final Creator<MraPhoto> CREATOR = creator(MraPhoto::new, MraPhoto[]::new);
}
