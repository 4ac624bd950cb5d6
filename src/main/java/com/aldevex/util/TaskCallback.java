package com.aldevex.util;

/** A task that a service asks whether to go on. */
public interface TaskCallback {
    boolean isCancelled();
}
