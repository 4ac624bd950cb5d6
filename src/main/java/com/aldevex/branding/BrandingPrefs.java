package com.aldevex.branding;

import com.aldevex.BaseApplication;

/** The id of the agent the app is branded to. */
public final class BrandingPrefs {
    private BrandingPrefs() {}

    /** Makes the agent the app's branded agent, active or kept only on record. */
    public static void setBrandedAgentId(String agentId, boolean active) {
        BaseApplication.getInstance().activateAgent(agentId, active);
    }
}
