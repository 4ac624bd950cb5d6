/*
 * Shows a non-dismissible share dialog whose texts and photo depend on whether AccountUtils
 * reports an agent. onCreate reads the agent id and name from preferences, and every share call
 * uses them. The chat button opens the phone or tablet chat activity. The action button builds a
 * ShareRequest and hands it to ShareUtil.tryShare, showing loading until the request's listener
 * shares and dismisses. onStop passes the request to TaskUtils.checkTask.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatContainerTabletActivity;
import com.aldevex.agent.AccountUtils;
import com.aldevex.models.ShareInfo;
import com.aldevex.tasks.ShareRequest;
import com.aldevex.branding.TaskUtils;
import com.aldevex.util.ShareUtil;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

public class ShareAppFragment extends BaseDialogFragment {

    public static final String TAG = ShareAppFragment.class.getSimpleName();

    /**
     * agentId defaults to null and agentName to an empty string when preferences lack them.
     */
    protected String agentId;
    protected String agentName;
    /**
     * A new request is built on click only when TaskUtils.checkTask(shareRequest, false) returns
     * false. This field keeps the latest one for onStop.
     */
    protected ShareRequest shareRequest;

    public static ShareAppFragment newInstance () {
        ShareAppFragment fragment = new ShareAppFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenTitle() {
        return ShareAppFragment.TAG;
    }

    @Override
    public int getTabId() {
        return R.id.share_app;
    }

    @Override
    public boolean isDismissible() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public int getTabletThemeResId() {
        return -9999;
    }

    /**
     * The fragment is removed only when isAlertDialog is true; otherwise this does nothing.
     */
    protected void dismissDialog() {
        if (isAlertDialog()) {
            FragmentNavigator.removeFragment(getFragmentManager(), ShareAppFragment.TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = BaseApplication.getPreferences();
        agentId = preferences.getString("agentId", null);
        agentName = preferences.getString("agentName", "");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clean up ShareRequest
        TaskUtils.checkTask(shareRequest, true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.branding_share_this_app, container, false);
        if (v != null) {
            // One flag picks both the title and message pair and whether the agent photo may show.
            boolean isAgent = AccountUtils.hasAgent();

            // Configure title and description based on agent status
            TextView description = (TextView) v.findViewById(android.R.id.title);
            TextView message = (TextView) v.findViewById(android.R.id.message);
            if (isAgent) {
                description.setText(R.string.share_app_agent_title);
                message.setText(R.string.share_app_agent_message);
            } else {
                description.setText(R.string.share_app_title);
                message.setText(R.string.share_app_message);
            }

            // Load agent photo
            WebImage shareAppAgentPhoto = (WebImage) v.findViewById(android.R.id.icon);
            if (shareAppAgentPhoto != null) {
                String photo = BaseApplication.getPreferences().getString("agentPhoto", "");
                // The photo is hidden when there is no agent or the stored photo string is empty.
                // An agent with an empty agentPhoto still hides it.
                if (TextUtils.isEmpty(photo) || !isAgent) {
                    shareAppAgentPhoto.setVisibility(View.GONE);
                }
                else {
                    shareAppAgentPhoto.load(photo);
                }
            }

            Button chatBtn = (Button) v.findViewById(R.id.btnChat);
            chatBtn.setTypeface(chatBtn.getTypeface(), Typeface.BOLD);
            chatBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // The activity class depends on isTablet. It is started with request code
                        // 101 and the isShareThisApp extra. The dialog is dismissed even when
                        // getActivity returns null.
                        Intent chatIntent = new Intent(getActivity(), BaseApplication.isTablet() ? ChatContainerTabletActivity.class : ChatContainerActivity.class);
                        chatIntent.putExtra("isShareThisApp", true);
                        getActivity().startActivityForResult(chatIntent, 101);
                    }
                    dismissDialog();
                }
            });

            final ProgressButton actionBtn = (ProgressButton) v.findViewById(R.id.action_button);
            actionBtn.setStartIcon(null, 1);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    if (!TaskUtils.checkTask(shareRequest, false)) {
                        shareRequest = new ShareRequest(agentId, new ShareRequest.ResultListener() {
                            @Override
                            public void onResult(ShareInfo result) {
                                ShareUtil.share(getContext(), result, agentId, agentName);
                                actionBtn.setIsLoading(false);
                                dismissDialog();
                            }
                        });
                        // When tryShare returns false, the button shows the loading text until the
                        // listener shares, clears loading and dismisses. When it returns true, the
                        // button is left unchanged.
                        if (!ShareUtil.tryShare(getContext(), shareRequest, agentId, agentName)) {
                            actionBtn.setIsLoading(true);
                            actionBtn.setText(getStringOrNull(R.string.loading));
                        }
                    }
                }
            });
        }
        return v;
    }
}
