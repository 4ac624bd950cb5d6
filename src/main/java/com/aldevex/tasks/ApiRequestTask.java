/*
 * Runs one server request as an AsyncTask: progress is shown before it and hidden after it, and
 * the outcome goes to the listener on the main thread. All inputs live in a Bundle, so saveState
 * and restore can hand a task's request on to a new task and listener.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okio.Okio;

/**
 * A POST of params to one of the server's API actions, with a local file (as the multipart field "photo",
 * the params then in the query) for an add. An answer with status "error" fails the task. Its
 * state can be saved and restored to run again after the screen is made anew.
 */
public class ApiRequestTask extends AsyncTask<Void, Void, Exception> {

    public interface Listener {
        void showProgress(int titleResId, int messageResId);

        void hideProgress();

        /** The action succeeded: result is 1. */
        void onSuccess(int actionId, int result);

        void onError(Exception error);

        void onCancel();
    }

    private final Bundle state;
    private final Listener listener;

    private ApiRequestTask(Bundle state, Listener listener) {
        this.state = state;
        this.listener = listener;
    }

    private static ApiRequestTask create(String url, String fileUrl, Map<String, String> params, int actionId, Listener listener) {
        Bundle state = new Bundle();
        state.putString("url", url);
        state.putString("fileUrl", fileUrl);
        // The params are copied into a HashMap, which is Serializable, so the Bundle can hold
        // them.
        state.putSerializable("params", new HashMap<>(params));
        state.putInt("actionId", actionId);
        return new ApiRequestTask(state, listener);
    }

    /** The position given comes back as onSuccess's actionId. */
    public static ApiRequestTask createTask(String url, int position, Map<String, String> params, Listener listener) {
        return create(url, null, params, position, listener);
    }

    public static ApiRequestTask createAddTask(String action, String fileUrl, Map<String, String> params, Listener listener) {
        // An add with a non-null file path is sent as an upload; with a null path it goes out as a
        // form POST, the same way as an edit.
        return create(action, fileUrl, params, 0, listener);
    }

    public static ApiRequestTask createEditTask(String action, Map<String, String> params, Listener listener) {
        return create(action, null, params, 0, listener);
    }

    /**
     * The restored task reads everything from the saved Bundle; an AsyncTask can be executed only
     * once, so sending again needs a new task.
     */
    public static ApiRequestTask restore(Bundle state, Listener listener) {
        return new ApiRequestTask(state, listener);
    }

    public Bundle saveState() {
        return state;
    }

    @Override
    protected void onPreExecute() {
        listener.showProgress(R.string.api_request_title, R.string.api_request_message);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Exception doInBackground(Void... nothing) {
        try {
            String url = state.getString("url");
            Map<String, String> params = (Map<String, String>) state.getSerializable("params");
            String fileUrl = state.getString("fileUrl");
            ResponseStatus status;
            if (fileUrl == null) {
                status = BaseHttpService.getInstance().request(url, params, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
            } else {
                // Each param is URL-encoded and appended in the map's iteration order, the first
                // after "?" and the rest after "&"; for "add" with a=1 and b="x y" this gives
                // "add?a=1&b=x+y".
                StringBuilder query = new StringBuilder(url);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                byte[] data;
                try (InputStream in = new FileInputStream(fileUrl)) {
                    // The whole file is read into memory, and try-with-resources closes the stream
                    // even when reading fails.
                    data = Okio.buffer(Okio.source(in)).readByteArray();
                }
                status = BaseHttpService.getInstance().uploadFile(query.toString(), "photo", data, new ResponseStatusMapper(), null);
            }
            if (status.hasErrorStatus()) {
                // A reply with error status becomes the task's exception, with its error text
                // preferred over its message.
                return new AldeVexException(status.getError() != null ? status.getError() : status.getMessage());
            }
            return null;
        } catch (Exception e) {
            // Every exception is returned rather than thrown, so onPostExecute can pass it to
            // onError.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        listener.hideProgress();
        if (error == null) {
            listener.onSuccess(state.getInt("actionId"), 1);
        } else {
            listener.onError(error);
        }
    }

    @Override
    protected void onCancelled(Exception error) {
        // A cancelled AsyncTask gets this call instead of onPostExecute, so progress must be
        // hidden here too.
        listener.hideProgress();
        listener.onCancel();
    }
}
