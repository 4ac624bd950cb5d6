package com.aldevex.auth.session;

import com.aldevex.BaseApplication;

/** The signed-in session: here only the agent's user name. */
public class SessionManager {

    /** The logged-in agent's user name, null when none. */
    public static String getAgentUsername() {
        return BaseApplication.getPreferences().getString("agentUsername", null);
    }
}
