package com.aldevex.http;

import android.os.AsyncTask;

import com.aldevex.util.TaskCallback;

/**
 * A server request as a task: fetch() sends it, reads the answer as Raw and parses that into the
 * Result, unless the task (or its TaskCallback) was cancelled meanwhile. Run as a task, the
 * failure is kept for getError().
 */
public abstract class BaseWebService<Params, Raw, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private TaskCallback taskCallback;
    private Exception error;

    public void setTaskCallback(TaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }

    public Exception getError() {
        return error;
    }

    protected abstract String getUrl(Params params) throws Exception;

    protected abstract Raw readRaw(String response) throws Exception;

    protected abstract Result parse(Raw raw) throws Exception;

    /** The answer's body; a GET of getUrl unless a service sends otherwise. */
    protected String request(Params params) throws Exception {
        return BaseHttpService.getInstance().request(getUrl(params), null, BaseHttpService.HttpMethod.GET, body -> body);
    }

    public Result fetch(Params params) throws Exception {
        String response = request(params);
        return isTaskCancelled() ? null : parse(readRaw(response));
    }

    protected boolean isTaskCancelled() {
        return isCancelled() || (taskCallback != null && taskCallback.isCancelled());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Result doInBackground(Params... params) {
        try {
            return fetch(params.length > 0 ? params[0] : null);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }
}
