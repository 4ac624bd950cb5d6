/*
 * Looks up places on a background thread and hands the addresses to the listener on the main
 * thread. With useMlsId, the server's search suggestions are filtered to listings whose MLS number
 * matches the text, and each becomes an Address with its display string and coordinates. Otherwise
 * the platform Geocoder is asked for up to MAX_RESULTS places. A failure is logged, and the task
 * returns whatever was found so far, possibly an empty list.
 */
package com.aldevex.branding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.apis.client.ApiClient;
import com.aldevex.search.HomeOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Finds the places named by a text with the platform Geocoder; with useMlsId the text is an MLS
 * number, and the place is its listing's, found through the server's suggestions.
 */
public class GeocodeTask extends AsyncTask<String, Void, List<Address>> {
    private static final int MAX_RESULTS = 5;

    public interface GeocodeListener {
        void onGeocoded(List<Address> results);
    }

    private final Context context;
    private final boolean useMlsId;
    private GeocodeListener listener;

    public GeocodeTask(Context context, boolean useMlsId) {
        // Only the application context is kept, so the running task holds on to no screen.
        this.context = context.getApplicationContext();
        this.useMlsId = useMlsId;
    }

    public void setListener(GeocodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Address> doInBackground(String... texts) {
        List<Address> found = new ArrayList<>();
        try {
            if (useMlsId) {
                List<MraSearchItem> items = ApiClient.getInstance().searchSuggestions(texts[0], null);
                // A null suggestion list counts as empty, and the MLS number is matched ignoring
                // case.
                for (MraSearchItem item : items != null ? items : new ArrayList<MraSearchItem>()) {
                    if (item.getType() == HomeOptions.SearchItem.LISTING && texts[0].equalsIgnoreCase(item.getMlsNumber())) {
                        Address address = new Address(Locale.getDefault());
                        address.setAddressLine(0, item.getDisplayStringNoHtml());
                        address.setLatitude(item.getLatitude());
                        address.setLongitude(item.getLongitude());
                        found.add(address);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the Geocoder answers through a callback; the latch makes this
                // background thread wait for it for up to 30 seconds, after which whatever has
                // arrived is returned.
                CountDownLatch done = new CountDownLatch(1);
                new Geocoder(context).getFromLocationName(texts[0], MAX_RESULTS, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        found.addAll(addresses);
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Timber.w("Geocoding failed: %s", errorMessage);
                        done.countDown();
                    }
                });
                done.await(30, TimeUnit.SECONDS);
            } else {
                // Older platforms use the blocking call, whose IOException is caught below and
                // logged.
                found.addAll(new Geocoder(context).getFromLocationName(texts[0], MAX_RESULTS));
            }
        } catch (Exception e) {
            Timber.w(e, "Geocoding failed");
        }
        return found;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        // Without a listener the results are dropped.
        if (listener != null) {
            listener.onGeocoded(addresses);
        }
    }
}
