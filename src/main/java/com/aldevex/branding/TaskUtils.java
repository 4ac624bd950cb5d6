package com.aldevex.branding;

import android.os.AsyncTask;

/** Checks whether a task still runs, cancelling it on request. */
public final class TaskUtils {

	private TaskUtils() {
	}

	/** Whether the task runs and is not cancelled; with cancel, such a task is cancelled. */
	public static boolean isRunning(AsyncTask<?, ?, ?> task, boolean cancel) {
		boolean running = task != null && !task.isCancelled() && task.getStatus() == AsyncTask.Status.RUNNING;
		if (running && cancel) {
			task.cancel(true);
		}
		return running;
	}

	public static boolean isTaskRunning(AsyncTask<?, ?, ?> task, boolean cancel) {
		return isRunning(task, cancel);
	}

	public static boolean checkRunning(AsyncTask<?, ?, ?> task, boolean cancel) {
		return isRunning(task, cancel);
	}

	public static boolean checkTask(AsyncTask<?, ?, ?> task, boolean cancel) {
		return isRunning(task, cancel);
	}

	public static boolean cancelTask(AsyncTask<?, ?, ?> task, boolean cancel) {
		return isRunning(task, cancel);
	}

	public static boolean cancel(AsyncTask<?, ?, ?> task, boolean cancel) {
		return isRunning(task, cancel);
	}
}
