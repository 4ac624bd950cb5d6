package com.aldevex.activities;

import android.os.Bundle;

import com.aldevex.maps.MapProvider;
import com.aldevex.viewmodel.AskForReviewPrefs;

/** The app's start: checks the map provider, then opens the map screen the config names. */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AskForReviewPrefs.recordFirstLaunchDate();
        AskForReviewPrefs.incrementLaunchCount();
        MapProvider.checkProviderAvailability(this, dialog -> finish());
        try {
            startActivity(MapProvider.createMapIntent(this));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The config names no map screen of the app", e);
        }
        finish();
    }
}
