/*
 * Gets the signed-in user a Vow account: depending on login state the screen binds login buttons,
 * logs in with the credentials stored in preferences, or registers with them. It then posts a
 * VowAccountEvent with status 0 or 1 on the event bus and closes. LoginTask and RegisterTask send
 * the network requests off the UI thread and update the progress and result views in
 * onPostExecute. A successful login leads into onResult, which may show a terms fragment before
 * RegisterTask runs. The shown message and retry flag are kept in fields so createContentView can
 * restore them when the retained instance gets a new view. prefs is set in onCreate and must exist
 * before either task starts.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginApi;
import com.aldevex.http.RegistrationService;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.session.DeviceInfo;
import com.aldevex.agent.AccountUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;

public class VowAccountFragment extends AccountEventFragment
{
    protected static final String TAG7 = VowAccountFragment.class.getSimpleName();

    /**
     * Stores the event under the "eventObject" key that readEventArgument reads back, and
     * setRetainInstance(true) keeps this instance, with its message fields and task references,
     * when the activity is recreated.
     */
    public static VowAccountFragment newInstance(VowAccountEvent accountEvent)
    {
        VowAccountFragment frag = new VowAccountFragment();
        Bundle args = new Bundle();
        args.putParcelable("eventObject", accountEvent);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public int getTabId() {
        return ResourceIds2.vowAccountTitle;
    }

    // Object passed as an argument with the creation of the fragment.
    private VowAccountEvent accountEvent;

    @Override
    protected void readEventArgument()
    {
        // Without arguments accountEvent stays null, and finishWithResult then creates an event so
        // one can still be posted.
        if (getArguments() != null)
            accountEvent = (VowAccountEvent) getArguments().getParcelable("eventObject");
    }

    // Login preferences.
    protected SharedPreferences prefs;

    // String resource of the shown message, 0 if none is shown yet.
    private int messageResId = 0;

    // True if the shown message has a retry button.
    private boolean showRetry;

    protected RegisterTask registerTask;
    protected LoginTask loginTask;

    /**
     * Dismissing counts as a failed outcome, so listeners receive status 1.
     */
    @Override
    public void markReadAndDismiss() {
        finishWithResult(false);
    }

    protected void loginWithStoredCredentials()
    {
        // The email entry is preferred and the username entry is used only when email is missing
        // or empty; a missing password becomes the empty string.
        String username = prefs.getString("email", "");
        if (TextUtils.isEmpty(username))
            username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        loginTask = new LoginTask();
        // onPreExecute shows the logging-in progress before doInBackground runs the request off
        // the UI thread.
        loginTask.execute(username, password);
    }

    protected void finishWithResult(boolean success)
    {
        if (accountEvent == null)
            accountEvent = new VowAccountEvent((FilterCriteria)null);
        // 0 on success, 1 on failure
        int status = success ? 0 : 1;
        accountEvent.setStatus(status);
        // Posts the event before closing, so subscribers learn the outcome even though the
        // fragment goes away right after.
        EventBusManager.post(accountEvent);
        dismissOrGoBack();
    }

    /**
     * The flag only picks the success text: true shows vowRegistrationComplete, false shows
     * vowRegistrationMessage through showResult; neither has a retry button.
     */
    protected void startRegistration(boolean showMessageOnSuccess)
    {
        String username = prefs.getString("email", "");
        if (TextUtils.isEmpty(username))
            username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        registerTask = new RegisterTask(showMessageOnSuccess);
        registerTask.execute(username, password);
    }

    protected void showResult(boolean allowWatchlist)
    {
        showMessage(allowWatchlist, ResourceIds2.vowRegistrationMessage);
    }

    /**
     * Swaps the login container for the result container, and each view lookup is null-checked.
     * With no view yet, it returns before recording the message, so nothing is restored later.
     */
    protected void showMessage(boolean showRetry, int messageResId)
    {
        if (contentView == null)
            return;
        View v = contentView.findViewById(IdRes.resultContainer);
        if (v != null)
        {
            v.setVisibility(View.VISIBLE);
        }
        v = contentView.findViewById(IdRes.loginContainer);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
        v = contentView.findViewById(IdRes.retryButton);
        if (v != null)
        {
            v.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        }

        TextView resultMessageTextView = (TextView) contentView.findViewById(IdRes.resultMessage);
        if (resultMessageTextView != null)
        {
            resultMessageTextView.setText(messageResId);
        }

        // Recording these lets createContentView show the same message again after the view is
        // rebuilt, for example after a rotation of the retained fragment.
        this.messageResId = messageResId;
        this.showRetry = showRetry;
    }

    protected void showProgress(boolean showProgress)
    {
        showProgressWithMessage(showProgress, ResourceIds2.loggingIn);
    }

    protected void showProgressWithMessage(final boolean showProgress, int messageResId)
    {
        // Does nothing when there is no view or the fragment is not attached to an activity.
        if (contentView == null || getActivity() == null)
            return;

        ProgressTextView progressTextView = (ProgressTextView) contentView.findViewById(IdRes.progressText);
        if (progressTextView != null)
        {
            progressTextView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            progressTextView.setText(getStringOrNull(messageResId));
        }

        // Hiding progress leaves both containers hidden, so callers show a message or error right
        // after.
        if (showProgress)
        {
            View v = contentView.findViewById(IdRes.resultContainer);
            if (v != null)
            {
                v.setVisibility(View.GONE);
            }

            v = contentView.findViewById(IdRes.loginContainer);
            if (v != null)
            {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Traced outcomes: an existing account posts success. If the config flag
     * mraShowRegistrationFinishedAlert is true, the screen closes without posting any event. If
     * terms are required and not accepted, the terms fragment opens: accept registers with the
     * completion message, while decline or dismiss close. Otherwise registration starts with the
     * standard message. LoginTask always passes acceptedTerms false, so after a login the terms
     * screen appears whenever the config requires it.
     */
    @Override
    public void onResult(boolean isGuest, boolean acceptedTerms)
    {
        if (AccountUtils.hasVowAccount())
        {
            finishWithResult(true);
        }
        else
        {
            AppConfig appConfig = AppConfig.getInstance();
            boolean showRegistrationAlert = appConfig.getBoolean("mraShowRegistrationFinishedAlert");
            if (!showRegistrationAlert)
            {
                boolean requireTermsOnReg = appConfig.getBoolean(""
                        + "mraRequireTermsOnRegistration");
                if (requireTermsOnReg && !acceptedTerms)
                {
                    VowTermsFragment termsFrag = VowTermsFragment
                            .newInstance(new VowTermsFragment.VowTermsListener()
                            {
                                @Override
                                public void onAccept()
                                {
                                    startRegistration(true);
                                }

                                @Override
                                public void onDecline()
                                {
                                    dismissOrGoBack();
                                }

                                @Override
                                public void onDismiss()
                                {
                                    dismissOrGoBack();
                                }
                            });
                    FragmentNavigator.show(getFragmentManager(), termsFrag);
                }
                else
                {
                    startRegistration(false);
                }
            }
            else
            {
                // Unlike finishWithResult, this path posts no event before closing.
                dismissOrGoBack();
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Restore order: a previously shown message wins. Otherwise a logged-out user gets the
        // login buttons, and a logged-in user without an account is logged in again automatically.
        // A logged-in user who already has an account sees the layout as inflated.
        contentView = inflater.inflate(ResourceIds.fragmentVowAccount, container, false);

        if (contentView != null)
        {
            if (messageResId != 0)
            {
                showMessage(showRetry, messageResId);
            }
            else
            {
                if (!DeviceInfo.isLoggedIn())
                {
                    bindButtons();
                } else if (!AccountUtils.hasVowAccount()) {
                    loginWithStoredCredentials();
                }
            }

            // Listeners are bound on every inflation because each rebuild makes new views; retry
            // always registers with the completion message.
            View retryView = contentView.findViewById(IdRes.retryButton);
            if (retryView != null)
            {
                retryView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startRegistration(true);
                    }
                });
            }

            View closeView = contentView.findViewById(IdRes.closeButton);
            if (closeView != null)
            {
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissOrGoBack();
                    }
                });
            }
        }

        return contentView;
    }

    /**
     * cancel(true) may interrupt the running request, and AsyncTask then skips onPostExecute, so
     * this method reports the failure itself.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (loginTask != null)
            loginTask.cancel(true);

        if (registerTask != null)
            registerTask.cancel(true);

        finishWithResult(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Loaded here because onCreate runs before createContentView, which may start a login that
        // reads these preferences.
        prefs = BaseApplication.getPreferences();

    }

    /**
     * Registers an account from the username in params[0] and the password in params[1], and
     * reports true only for a success response.
     */
    class RegisterTask extends AsyncTask<String, Void, Boolean>
    {
        private boolean showMessageOnSuccess;

        public RegisterTask(boolean showMessageOnSuccess)
        {
            this.showMessageOnSuccess = showMessageOnSuccess;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean result = false;
            String username = params[0];
            String password = params[1];

            RegistrationService registrationService = new RegistrationService();
            // When register throws, the exception is printed and this default object is checked
            // instead of a response.
            com.aldevex.models.ResponseStatus status = new ResponseStatus();
            try {
                status  = registrationService.register(username, password);
            }
            catch (IOException | AldeVexException e)
            {
                e.printStackTrace();
            }

            // A substring match: any status text containing "success" counts, and a null response
            // or null status counts as failure.
            if (status != null && status.getStatus() != null && status.getStatus().contains("success"))
            {
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the UI thread, so the views can be changed here.
            showProgress(false);
            if (result)
            {
                if (showMessageOnSuccess)
                {
                    showMessage(false, ResourceIds2.vowRegistrationComplete);
                }
                else
                {
                    showResult(false);
                }
                HsAnalytics.trackEvent("account", "vow registration");
            }
            else
            {
                showErrorMessage(getStringOrNull(ResourceIds2.vowRegistrationFailed), true);
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the registering text instead of the logging-in text that showProgress uses.
            showProgressWithMessage(true, ResourceIds2.registeringVowAccount);
        }
    }

    /**
     * Logs in with the given credentials and reduces the response to 0 or the string resource of
     * an error message.
     */
    class LoginTask extends AsyncTask<String, Void, Integer>
    {

        /**
         * @return 0 if successful, string resource of the error message if not.
         */
        @Override
        protected Integer doInBackground(String... params)
        {
            // Starts at 0; the null and "error" branches and a failed request change it, so any
            // other status leaves 0 and onPostExecute goes on to onResult.
            int result = 0;
            String username = params[0];
            String password = params[1];

            try
            {
                LoginApi loginApi = new LoginApi();
                Login login = loginApi.login(username, password);

                if (login == null)
                {
                    result = ResourceIds2.loginFailed;
                }
                else if ("error".equals(login.getStatus()))
                {
                    // An "error" status is split by its message text: a message containing
                    // "account already exists" gives accountAlreadyExists, and any other message
                    // gives loginError.
                    if (login.getError().contains("account already exists"))
                    {
                        result = ResourceIds2.accountAlreadyExists;
                    }
                    else
                    {
                        result = ResourceIds2.loginError;
                    }
                }
                else if ("success".equals(login.getStatus()))
                {
                    // Only a "success" status stores the credentials and login through
                    // DeviceInfo.saveLogin; other statuses store nothing.
                    DeviceInfo.saveLogin(username, password, login, true);
                }
            }
            catch (IOException | AldeVexException e)
            {
                e.printStackTrace();
                // A request exception gives the same loginFailed message as a null response.
                result = ResourceIds2.loginFailed;
            }

            return result;

        }

        @Override
        protected void onPostExecute(Integer result)
        {
            showProgress(false);

            // A nonzero value is a string resource for the error, while 0 goes on to onResult to
            // choose between finishing, showing terms or registering.
            if (result != 0)
            {
                showErrorMessage(getStringOrNull(result), true);
            }
            else
            {
                onResult(false, false);
            }
        }

        @Override
        protected void onPreExecute()
        {
            // showProgress hides both containers and shows the logging-in message while the
            // request runs.
            showProgress(true);
        }
    }
}
