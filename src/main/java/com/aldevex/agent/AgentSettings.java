package com.aldevex.agent;

import com.aldevex.BaseApplication;

public class AgentSettings {
    /** The app is built for agents (config "mraIsAgentApp"). */
    public static boolean isAgentApp() {
        return BaseApplication.isAgentApp();
    }
}
