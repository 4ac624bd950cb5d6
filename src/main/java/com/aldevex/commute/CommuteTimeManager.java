package com.aldevex.commute;

import android.content.Context;

import androidx.lifecycle.LifecycleCoroutineScope;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.http.BaseHttpService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import timber.log.Timber;

/**
 * The commute-time settings of the map (whether commute times are shown) and the user's commute
 * places: kept in the preferences, sent to the server, and timed from a listing by the server.
 */
public class CommuteTimeManager {
    private static final CommuteTimeManager instance = new CommuteTimeManager();
    private boolean commuteTimeEnabled;
    private List<CommuteTime> commuteTimes;

    public static CommuteTimeManager getInstance() {
        return instance;
    }

    public boolean isCommuteTimeEnabled() {
        return commuteTimeEnabled;
    }

    public void setCommuteTimeEnabled(boolean enabled) {
        commuteTimeEnabled = enabled;
    }

    /** The persistent places, read from the preferences the first time. */
    public synchronized List<CommuteTime> getCommuteTimes() {
        if (commuteTimes == null) {
            List<CommuteTime> saved = new Gson().fromJson(BaseApplication.getPreferences().getString("commuteTimes", "[]"),
                    new TypeToken<List<CommuteTime>>() {}.getType());
            commuteTimes = new ArrayList<>(saved);
        }
        return commuteTimes;
    }

    private List<CommuteTime> persistent() {
        List<CommuteTime> list = new ArrayList<>();
        for (CommuteTime c : getCommuteTimes()) {
            if (c.isPersistent()) {
                list.add(c);
            }
        }
        return list;
    }

    public void saveChanges() {
        BaseApplication.getPreferences().edit().putString("commuteTimes", new Gson().toJson(persistent())).apply();
    }

    /** Sends the persistent places to the server, off the main thread, while the scope lives. */
    public void syncChanges(LifecycleCoroutineScope scope) {
        final Map<String, String> params = new HashMap<>();
        params.put("commutes", new Gson().toJson(persistent()));
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> {
            try {
                BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/commute/places", params,
                        BaseHttpService.HttpMethod.POST, null);
            } catch (Exception e) {
                Timber.w(e);
            }
            return Unit.INSTANCE;
        });
    }

    /** The minutes from a place to the commute's destination by each way of travel, as a line to show. */
    public String getTimes(Context context, CommuteTime commute, double latitude, double longitude) {
        Map<String, String> params = new HashMap<>();
        params.put("from", String.format(Locale.US, "%f,%f", latitude, longitude));
        params.put("to", String.format(Locale.US, "%f,%f", commute.getLatitude(), commute.getLongitude()));
        try {
            JSONObject json = BaseHttpService.getInstance().request(BaseApplication.getBaseUrl() + "/commute/times", params,
                    BaseHttpService.HttpMethod.GET, JSONObject::new);
            return context.getString(R.string.commute_time_format, json.getInt("driving"), json.getInt("transit"), json.getInt("walking"));
        } catch (Exception e) {
            return context.getString(R.string.commute_time_unavailable);
        }
    }
}
