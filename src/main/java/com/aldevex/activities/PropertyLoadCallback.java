/*
 * Receives the result of a PropertyLoadTask started by ListingDetailsActivity.loadListingDetails.
 * Success parses the JSON into ListingDetails and builds the tabs with the header expanded.
 * Failure shows a Retry/Cancel dialog, and Retry reloads the same URL.
 */
package com.aldevex.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.aldevex.listingdetails.ListingDetailsParser;
import com.aldevex.listingdetails.tasks.PropertyLoadTask;

class PropertyLoadCallback implements PropertyLoadTask.Callback {
    final ListingDetailsActivity activity;
    final String detailsUrl;

    PropertyLoadCallback(ListingDetailsActivity activity, String detailsUrl) {
        this.activity = activity;
        this.detailsUrl = detailsUrl;
    }

    @Override
    public void onLoaded(JsonElement json) {
        // Writes straight into the activity's package-private fields. detailsLoaded is set only
        // after setupTabs, which stops onStart from starting another load.
        activity.listingDetails = ListingDetailsParser.parse(json, activity.annotation);

        // setup tabs
        activity.setupTabs(activity.listingDetails, true);

        activity.detailsLoaded = true;
    }

    @Override
    public void onError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error")
                .setMessage("There was an issue trying to load the property data. Try again?")
                .setPositiveButton("Retry", new RetryClickListener())
                .setNegativeButton("Cancel", new CancelClickListener());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Details stay unloaded, so onStart tries the load again the next time the screen
            // starts.
            dialog.dismiss();
        }
    }

    class RetryClickListener implements DialogInterface.OnClickListener {
        RetryClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.loadListingDetails(detailsUrl);
        }
    }
}
