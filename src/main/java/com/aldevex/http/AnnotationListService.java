package com.aldevex.http;

import android.content.Context;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.List;

/** The server's listings for listing database record ids (GET /listings/annotations?ids=1,2,3). */
public class AnnotationListService extends BaseWebService<List<Integer>, JSONTokener, Void, List<HomeAnnotation>> {
    private final Context context;

    public AnnotationListService(Context context) {
        this.context = context;
    }

    @Override
    protected String getUrl(List<Integer> ids) {
        return BaseApplication.getBaseUrl() + "/listings/annotations?ids=" + TextUtils.join(",", ids);
    }

    @Override
    protected JSONTokener readRaw(String response) {
        return new JSONTokener(response);
    }

    @Override
    protected List<HomeAnnotation> parse(JSONTokener raw) throws Exception {
        return PropertySearchWebService.parseListings(new JSONObject(raw));
    }
}
