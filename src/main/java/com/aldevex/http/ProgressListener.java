package com.aldevex.http;

/** Progress of an upload, from 0 to 1. */
public interface ProgressListener {
    void onProgress(double progress);
}
