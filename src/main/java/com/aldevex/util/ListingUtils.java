package com.aldevex.util;

import android.content.Intent;
import android.text.Html;

import com.aldevex.search.HomeAnnotation;

/** Helpers for one listing. */
public class ListingUtils {

    /** A chooser to send the listing's link (subject and body from the app's share templates). */
    public static Intent createShareIntent(HomeAnnotation annotation) {
        String body = annotation.buildShareEmailBody(true);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/html")
                .putExtra(Intent.EXTRA_SUBJECT, annotation.getShareEmailSubject())
                .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY))
                .putExtra(Intent.EXTRA_HTML_TEXT, body);
        return Intent.createChooser(intent, annotation.getShareEmailSubject());
    }
}
