package com.aldevex.util;

import android.content.Context;
import android.content.Intent;

import com.aldevex.models.ShareInfo;
import com.aldevex.tasks.ShareRequest;

/** Shares the app through the system's share sheet. */
public final class ShareUtil {
    private ShareUtil() {}

    /** Opens the share sheet with the share text; does nothing without one. */
    public static void share(Context context, ShareInfo info, String agentId, String agentName) {
        if (context != null && info != null) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, info.getSubject())
                    .putExtra(Intent.EXTRA_TEXT, info.getMessage());
            context.startActivity(Intent.createChooser(send, info.getSubject()));
        }
    }

    /** Starts the request for the share text; false, since sharing waits for its result. */
    public static boolean tryShare(Context context, ShareRequest request, String agentId, String agentName) {
        request.execute();
        return false;
    }
}
