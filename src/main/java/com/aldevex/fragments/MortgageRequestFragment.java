/*
 * Shows a mortgage request form in a dialog and sends it as a form-encoded POST on a background
 * task. createContentView builds a MortgageRequestView in code and registers the fragment as its
 * submit listener. Each submit starts a new MortgageSubmitTask with the form fields and the
 * listing annotation from the arguments. The task locks the submit button while running, then
 * shows a success or error alert whose OK button finishes the hosting activity, and records an
 * analytics event on success.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.listingdetails.views.MortgageRequestView;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.widgets.ProgressTextView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MortgageRequestFragment extends BaseDialogFragment implements MortgageRequestView.OnSubmitButtonClickedListener {
    public static final String TAG = MortgageRequestFragment.class.getSimpleName();
    private HomeAnnotation annotation;
    private MortgageSubmitTask submitTask;
    private ViewGroup rootView;

    public static MortgageRequestFragment newInstance(HomeAnnotation annotation) {
        MortgageRequestFragment dialog = new MortgageRequestFragment();
        // With a null annotation no arguments are set at all, which onCreate allows for by
        // checking for null.
        if (annotation != null) {
            Bundle args = new Bundle(1);
            args.putParcelable("annotation", annotation);
            dialog.setArguments(args);
        }
        return dialog;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.mortgageRequestTitle;
    }

    @Override
    public void onSubmitButtonClicked(ProgressTextView progressButton, Map<String, String> params, HomeAnnotation homeAnnotation) {
        // Each click creates and starts a new task and overwrites submitTask; the task gets the
        // annotation read in onCreate.
        submitTask = new MortgageSubmitTask(getActivity(), progressButton, params, annotation);
        submitTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            annotation = args.getParcelable("annotation");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // submitTask stays null until the first submit.
        TaskUtils.checkRunning(submitTask, true);
        KeyboardUtils.hideKeyboard(rootView);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(ResourceIds.mortgageRequestLayout, container, false);
        ViewGroup contentLayout = (ViewGroup) rootView.findViewById(IdRes.contentLayout);
        // The form view is created in code rather than inflated and gets the same padding on all
        // four sides before going into contentLayout.
        MortgageRequestView requestView = new MortgageRequestView(inflater.getContext());
        int padding = getResources().getDimensionPixelOffset(DimenIds.mortgageRequestPadding);
        requestView.setPadding(padding, padding, padding, padding);
        contentLayout.addView(requestView);
        requestView.setOnSubmitButtonClickedListener(this);
        return rootView;
    }

    /**
     * Static, and holds the activity and button only through WeakReferences so a running request
     * does not keep a closed screen in memory; each callback checks the reference before use.
     */
    static class MortgageSubmitTask extends AsyncTask<String, Void, Exception> {
        private final WeakReference<Activity> activityRef;
        private final WeakReference<ProgressTextView> viewRef;
        private final Map<String, String> params;
        private final HomeAnnotation annotation;
        private final String errorMessage;

        MortgageSubmitTask(Activity activity, ProgressTextView view, Map<String, String> params, HomeAnnotation annotation) {
            this.params = params;
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(view);
            this.annotation = annotation;
            // The fallback error text is resolved here on the calling thread, so doInBackground
            // never needs the activity.
            errorMessage = activity.getString(ResourceIds2.mortgageRequestError);
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                String url = AppConfig.getInstance().getString("mraMortgageRequestUrl");
                // Add Property Data, if available.
                if (annotation != null && !TextUtils.isEmpty(annotation.getListingKey())) {
                    // For example, source "mls" and key "42" turn the base URL into base/mls/42;
                    // without a listing key the base URL is used as is.
                    url = url + "/" + annotation.getListingSource() + "/" + annotation.getListingKey();
                }
                ResponseStatus status = BaseHttpService.create(ContentType.FORM_URL_ENCODED).request(url, this.params, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
                // A response flagged as an error yields its own message, or the fallback text when
                // it has none; a null status counts as success.
                if (status != null && status.hasErrorStatus()) {
                    String message = status.getMessage();
                    if (message == null) message = errorMessage;

                    return new AldeVexException(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return new AldeVexException(errorMessage);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            ProgressTextView view = viewRef.get();
            if (view != null) {
                // The button is made unclickable while the request runs so the form cannot be sent
                // twice; onCancelled makes it clickable again.
                view.setClickable(false);
                Context context = view.getContext();
                view.showLoading(true, context.getString(ResourceIds2.mortgageRequestSending));
            }
        }

        @Override
        protected void onCancelled(Exception result) {
            ProgressTextView button = viewRef.get();
            if (button != null) {
                button.setIsLoading(false);
                button.setClickable(true);
            }
        }

        @Override
        protected void onPostExecute(final Exception ex) {
            ProgressTextView button = viewRef.get();
            if (button != null) {
                button.setIsLoading(false);

            }

            final Activity activity = activityRef.get();
            if (activity != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                if (ex == null) {
                    alertDialogBuilder.setTitle(ResourceIds2.mortgageRequestSuccessTitle);
                    alertDialogBuilder.setMessage(ResourceIds2.mortgageRequestSuccessMessage);
                } else {
                    alertDialogBuilder.setTitle(ResourceIds2.mortgageRequestErrorTitle);
                    alertDialogBuilder.setMessage(ex.getMessage());
                }

                alertDialogBuilder.setPositiveButton(ResourceIds2.dialogOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes the whole hosting activity, on success and on error alike.
                        activity.finish();
                    }
                });
                alertDialogBuilder.show();
            }

            // The analytics event is sent on success even when the activity is gone and no alert
            // was shown.
            if (ex == null) {
                HsAnalytics.trackEvent("mortgage calculator", "submit lead form", null, null, null, annotation);
            }
        }
    }
}
