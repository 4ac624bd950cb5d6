/*
 * Looks up one listing by the deep link's property uid on a background thread, then posts the
 * outcome on the event bus from the main thread. Subscribers get one AnnotationEvent for every
 * open call, even when nothing was found.
 */
package com.aldevex.util;

import android.os.AsyncTask;

import com.aldevex.BaseApplication;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

import timber.log.Timber;

/** Opens links into the app: loads the linked listing and posts it as an AnnotationEvent. */
public class LinkHelper {

    public static void open(final DeepLink link) {
        new AsyncTask<Void, Void, HomeAnnotation>() {
            @Override
            protected HomeAnnotation doInBackground(Void... voids) {
                try {
                    JSONArray listings = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/listings/search",
                            Collections.singletonMap("uid[]", link.getPropertyUid()), BaseHttpService.HttpMethod.GET,
                            response -> new JSONObject(response).getJSONArray("listings"));
                    // Only the first match becomes the annotation; an empty listings array gives
                    // null.
                    return listings.length() > 0 ? new HomeAnnotation(listings.getJSONObject(0), null) : null;
                } catch (Exception e) {
                    Timber.e(e, "Loading the linked listing failed");
                    // A failed request or an unreadable response also ends as null, so the event
                    // is still posted.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HomeAnnotation annotation) {
                EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.DeepLink, annotation, 0));
            }
        }.execute();
    }
}
