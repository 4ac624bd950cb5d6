package com.aldevex.http;

/** Hears a listing database update: progress, completion, cancellation, failure. */
public interface PropertyDbUpdateListener {
    void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus updateStatus);

    void onPropertyUpdateCancelled();

    void onPropertyUpdateProgress(String message, double percentComplete);

    void onPropertyUpdateFailed(Exception e);
}
