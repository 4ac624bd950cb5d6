package com.aldevex.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import com.aldevex.chat.ChatAccountChecker;
import com.aldevex.config.AppConfig;
import com.aldevex.maps.MapProvider;
import com.aldevex.session.DeviceInfo;
import com.aldevex.viewmodel.AskForReviewPrefs;

/** The app's start: checks the map provider and a stored chat account, then opens the map screen the config names. */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AskForReviewPrefs.recordFirstLaunchDate();
        AskForReviewPrefs.incrementLaunchCount();
        MapProvider.checkProviderAvailability(this, dialog -> finish());
        if (DeviceInfo.hasSession() && AppConfig.getInstance().getBoolean("mraEnableChat")) {
            // the stored login's chat account is set up again (ChatReadyEvent)
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> ChatAccountChecker.getInstance().checkAccount());
        }
        try {
            startActivity(MapProvider.createMapIntent(this));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The config names no map screen of the app", e);
        }
        finish();
    }
}
