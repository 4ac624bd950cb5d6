package com.aldevex.util;

/** Lets a service ask the task it works for whether it was cancelled. */
public interface TaskCallback {
	boolean isCancelled();
}
