/*
 * Shows a dialog that asks the user to confirm branding their account to an agent, fetches the
 * prompt wording from the server and applies the branding on acceptance. Each time the fragment
 * starts, FetchBrandPromptTask posts the stored credentials and optional agent id, and its result
 * fills the text views and ends the loading state. Tapping OK runs UpdateAccountTask, whose
 * returned id goes to finishBranding, which stores and activates the agent and then calls
 * onAccept. Cancelling, a failed fetch and a failed update each end in the listener's onDecline.
 * The agent comes from the arguments set by newInstance, and the listener comes from setListener.
 */
package com.aldevex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.client.ApiClient;
import com.aldevex.agent.AccountUtils;
import com.aldevex.branding.TaskUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.models.Agent;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentBrandingFragment2 extends BaseDialogFragment {
    public static final String TAG = AgentBrandingFragment2.class.getSimpleName();

    /**
     * Receives the outcome. Every task callback, onCancel and finishBranding check it for null, so
     * the fragment runs without one.
     */
    protected BrandingListener listener;
    private View rootView;

    /**
     * Kept so that onCancel can stop a running fetch or update, and so that the OK button can
     * cancel an earlier update before it starts another.
     */
    protected FetchBrandPromptTask promptTask;
    protected UpdateAccountTask updateTask;
    /**
     * Agent to brand to, read from the arguments in createContentView. When it is null the request
     * leaves out agent_id, and the analytics event records the removal of a branded agent.
     */
    protected Agent agent;
    /**
     * Only read in onStart, so it must be set before the dialog starts to have an effect.
     */
    private boolean fullScreen;

    class FetchBrandPromptTask extends AsyncTask<Void, Void, String[]> {

        /**
         * Posts the stored username and password as form fields to the brand-prompt endpoint for
         * the configured customer short code, then reads the "confirm" object of the JSON reply.
         * Returns four strings in the order title, message, ok_button, cancel_button, with null
         * for any field that is JSON null. An absent or empty "confirm", or an AldeVexException,
         * JSONException or IOException, yields null, which onPostExecute treats as a decline.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                SharedPreferences sharedPreferences = BaseApplication.getPreferences();
                // Missing preferences fall back to empty strings, so the request is still sent,
                // with empty values.
                String username = sharedPreferences.getString("username", "");
                String password = sharedPreferences.getString("password", "");
                Map<String, String> formData = new HashMap<String, String>();
                formData.put("email_address", username);
                formData.put("password", password);
                if (agent != null) {
                    formData.put("agent_id", agent.getAgentId());
                }

                String url = BaseApplication.getBaseUrl() + "/account/brandprompt/" + AppConfig.getInstance().getString("mraCustomerShortCode");
                String response = HttpUtil.readResponse(BaseHttpService.getInstance().post(url, formData));
                JSONObject jsonObject = new JSONObject(response);

                JSONObject confirm = jsonObject.optJSONObject("confirm");
                // The length check rejects an empty object, so a reply whose "confirm" has no keys
                // returns null, the same as a reply with no prompt at all.
                if (confirm != null && confirm.length() > 0) {
                    String[] promptItems = new String[]{(confirm.isNull("title") ? null : confirm.optString("title")), (confirm.isNull("message") ? null : confirm.optString("message")), (confirm.isNull("ok_button") ? null : confirm.optString("ok_button")), (confirm.isNull("cancel_button") ? null : confirm.optString("cancel_button"))};
                    return promptItems;
                }
            } catch (AldeVexException mrae) {
                mrae.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return null;
        }

        /**
         * Runs instead of onPostExecute once the task has been cancelled, for example from
         * onCancel, and reports a decline.
         */
        @Override
        protected void onCancelled(String[] result) {
            if (listener != null) {
                listener.onDecline();
            }
        }

        /**
         * For a non-null result, the length check guards the four indexed reads before the views
         * are filled, and the loading state ends whenever the result is non-null. A null result,
         * from a failure or an absent prompt, declines without showing any text.
         */
        @Override
        protected void onPostExecute(String[] result) {
            if (result != null) {
                if (result.length >= 4) {
                    setCancelButtonText(result[0]);
                    setMessageText(result[1]);
                    setOkButtonText(result[2]);
                    setHeadingText(result[3]);
                }
                toggleLoadingState(false);
            } else {
                if (listener != null) {
                    listener.onDecline();
                }
            }
        }
    }

    class UpdateAccountTask extends AsyncTask<Void, Void, String> {

        /**
         * Switches to the loading layout before the network call; this hides the OK button, so it
         * can't be tapped again during the request.
         */
        @Override
        public void onPreExecute() {
            toggleLoadingState(true);
            showProgress("Updating your account...");
        }

        /**
         * Asks the API client to brand the account to agent and returns the string it gives back,
         * which onPostExecute passes to finishBranding as the agent id. A JSONException or
         * IOException returns null instead.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                return ApiClient.getInstance().brandToAgent(agent);
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled(String result) {
            if (listener != null) {
                listener.onDecline();
            }
        }

        /**
         * A null result means the update failed, and the listener receives a decline rather than
         * onAccept.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                finishBranding(result);
            } else {
                if (listener != null) {
                    listener.onDecline();
                }
            }
        }
    }

    /**
     * onAccept is called only from finishBranding, after the branding is applied. onDecline is
     * called from the cancel and failure paths.
     */
    public interface BrandingListener {
        public void onDecline();

        public void onAccept();
    }

    /**
     * The agent travels in the arguments bundle under the "agent_id" key, so it is restored along
     * with the fragment. The listener lives only in a field, so a fragment rebuilt by the system
     * has none until setListener is called again.
     */
    public static AgentBrandingFragment2 newInstance(Agent agentParam, BrandingListener listenerParam) {
        AgentBrandingFragment2 fragment = new AgentBrandingFragment2();
        fragment.setListener(listenerParam);

        Bundle args = new Bundle();
        args.putParcelable("agent_id", agentParam);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called for a dialog cancel and also called directly by the cancel button before it
     * dismisses. Stops both tasks, notifies the listener and logs an analytics event whose action
     * name depends on whether an agent was given.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        TaskUtils.cancelTask(promptTask, true);
        TaskUtils.cancelTask(updateTask, true);

        if (listener != null) {
            listener.onDecline();
        }

        Agent requestAgent = agent;
        HsAnalytics.trackEvent("agent branding", requestAgent == null ? "decline remove branded agent" : "decline brand to agent", AccountUtils.getAnalyticsProperties(requestAgent));
    }

    /**
     * Starts a fresh prompt fetch on every start. The layout change comes after super.onStart,
     * once the dialog's window exists, and is skipped when there is no dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        promptTask = new FetchBrandPromptTask();
        promptTask.execute();
        if (fullScreen && getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** Shown as a dialog, it fills the screen. */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Dismisses first, then saves the agent, records the id with hyphens turned into underscores,
     * activates that id and finally calls onAccept. For example, a returned id "ab-12-c" is stored
     * and activated as "ab_12_c". agentId must be non-null, which onPostExecute guarantees.
     */
    protected void finishBranding(String agentId) {
        dismissDialog();

        AccountUtils.saveBrandedAgent(agent, false);
        agentId = agentId.replace("-", "_");
        AccountUtils.setAgentId(agentId);

        BaseApplication.getInstance().activateAgent(agentId, true);

        if (listener != null) {
            listener.onAccept();
        }
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Reads the agent here, before any task runs, because onStart launches the fetch only after
     * the view exists. The OK handler replaces any running update with a new one. The cancel
     * handler calls onCancel by hand, because a plain dismiss does not trigger it, and then
     * dismisses.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.fragmentAgentBranding, container);
        if (getArguments() != null) {
            agent = getArguments().getParcelable("agent_id");
        }

        if (rootView != null) {
            ProgressTextView progressTextView = (ProgressTextView) rootView.findViewById(IdRes.brandPromptProgress);
            if (progressTextView != null) {
                // The progress view starts out loading, so the dialog shows activity while the
                // prompt is being fetched.
                progressTextView.setIsLoading(true);
            }

            View okButton = rootView.findViewById(IdRes.brandPromptOk);
            if (okButton != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling the previous update first leaves only the newest request
                        // running after repeated taps.
                        TaskUtils.cancelTask(updateTask, true);
                        updateTask = new UpdateAccountTask();
                        updateTask.execute();
                    }
                });
            }

            View cancelButton = rootView.findViewById(IdRes.brandPromptCancel);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = getDialog();
                        if (dialog != null) {
                            onCancel(dialog);
                        }

                        dismissDialog();
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Sets the event listener
     */
    public void setListener(BrandingListener listenerParam) {
        listener = listenerParam;
    }

    /**
     * Like the other text setters below, this looks the view up in rootView and does nothing when
     * the root or the view is missing.
     */
    protected void setHeadingText(String text) {
        if (rootView != null) {
            TextView heading = (TextView) rootView.findViewById(IdRes.brandPromptCancel);
            if (heading != null) {
                heading.setText(text);
            }
        }
    }

    protected void setMessageText(String text) {
        if (rootView != null) {
            TextView message = (TextView) rootView.findViewById(IdRes.brandPromptMessage);
            if (message != null) {
                message.setText(text);
            }
        }
    }

    protected void setOkButtonText(String text) {
        if (rootView != null) {
            TextView okText = (TextView) rootView.findViewById(IdRes.brandPromptOk);
            if (okText != null) {
                okText.setText(text);
            }
        }
    }

    /**
     * Sets the loading message on the progress view; UpdateAccountTask calls it right after
     * entering the loading state.
     */
    protected void showProgress(String message) {
        if (rootView != null) {
            ProgressTextView progressTextView = (ProgressTextView) rootView.findViewById(IdRes.brandPromptProgress);
            if (progressTextView != null) {
                progressTextView.setLoadingMessage(true, message);
            }
        }
    }

    protected void setCancelButtonText(String text) {
        if (rootView != null) {
            TextView cancelText = (TextView) rootView.findViewById(IdRes.brandPromptTitle);
            if (cancelText != null) {
                cancelText.setText(text);
            }
        }
    }

    /**
     * Keeps the progress view and the four prompt views mutually exclusive: while loading only the
     * progress view shows, otherwise it is GONE and the prompt views appear.
     */
    protected void toggleLoadingState(boolean isLoading) {
        if (rootView != null) {
            View progressBar = rootView.findViewById(IdRes.brandPromptProgress);
            if (progressBar != null) {
                progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }

            View cancelText = rootView.findViewById(IdRes.brandPromptTitle);
            if (cancelText != null) {
                cancelText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            }

            View messageText = rootView.findViewById(IdRes.brandPromptMessage);
            if (messageText != null) {
                messageText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            }

            View okText = rootView.findViewById(IdRes.brandPromptOk);
            if (okText != null) {
                okText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            }

            View headingText = rootView.findViewById(IdRes.brandPromptCancel);
            if (headingText != null) {
                headingText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public int getTabId() {
        return 0;
    }
}
