package com.aldevex.session;

import android.os.Handler;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listing numbers the account keeps on the server (its favorites or hidden listings). A change
 * shows here at once and goes to the server in the background; a refused one is undone. Listeners
 * hear of each on the main thread.
 */
abstract class AccountListings<L> {
    /** The account's requests, one at a time and in order. */
    static final ExecutorService SERVER = Executors.newSingleThreadExecutor();

    private final String list;
    private final String maxKey;
    private final Set<String> items = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    AccountListings(String list, String maxKey) {
        this.list = list;
        this.maxKey = maxKey;
    }

    public void addListener(L listener) {
        listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    protected abstract void notifyChanged(L listener, Set<String> snapshot);

    protected abstract void notifyUpdated(L listener, Exception error, String listingNumber);

    boolean contains(String listingNumber) {
        return items.contains(listingNumber);
    }

    /** False, and nothing sent, when the list already holds the config's maximum. */
    boolean add(int mlsId, String listingNumber) {
        int max = AppConfig.getInstance().getInt(maxKey);
        if (max > 0 && items.size() >= max && !items.contains(listingNumber)) {
            return false;
        }
        items.add(listingNumber);
        send(BaseHttpService.HttpMethod.POST, mlsId, listingNumber);
        return true;
    }

    void remove(int mlsId, String listingNumber) {
        items.remove(listingNumber);
        send(BaseHttpService.HttpMethod.DELETE, mlsId, listingNumber);
    }

    private void send(BaseHttpService.HttpMethod method, int mlsId, String listingNumber) {
        BaseHttpService http = BaseHttpService.getInstance();
        String url = url();
        Map<String, String> params = new HashMap<>();
        params.put("mlsId", String.valueOf(mlsId));
        params.put("mls", listingNumber);
        SERVER.execute(() -> {
            Exception error = null;
            try {
                http.request(url, params, method, null);
            } catch (Exception e) {
                error = e;
            }
            Exception result = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    if (method == BaseHttpService.HttpMethod.POST) {
                        items.remove(listingNumber);
                    } else {
                        items.add(listingNumber);
                    }
                }
                Set<String> snapshot = snapshot();
                for (L listener : listeners) {
                    notifyUpdated(listener, result, listingNumber);
                    notifyChanged(listener, snapshot);
                }
            });
        });
    }

    /** Takes the account's list from the server (after a login); the caller runs it off the main thread. */
    void load() throws AldeVexException, IOException {
        JSONArray loaded = BaseHttpService.getInstance().request(url(), null, BaseHttpService.HttpMethod.GET,
                body -> new JSONObject(body).getJSONArray(list));
        Set<String> numbers = new LinkedHashSet<>();
        for (int i = 0; i < loaded.length(); i++) {
            numbers.add(loaded.optJSONObject(i).optString("mls"));
        }
        synchronized (items) {
            items.clear();
            items.addAll(numbers);
        }
    }

    void clear() {
        items.clear();
    }

    /** The account's list as a search of it found. */
    void set(List<HomeAnnotation> listings) {
        synchronized (items) {
            items.clear();
            for (HomeAnnotation listing : listings) {
                items.add(listing.getMlsNumber());
            }
        }
    }

    private Set<String> snapshot() {
        synchronized (items) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(items));
        }
    }

    private String url() {
        return BaseApplication.getBaseUrl() + "/account/" + list;
    }
}
