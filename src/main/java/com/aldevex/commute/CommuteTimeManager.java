package com.aldevex.commute;

/** The commute-time settings of the map: whether commute times are shown. */
public class CommuteTimeManager {
    private static final CommuteTimeManager instance = new CommuteTimeManager();
    private boolean commuteTimeEnabled;

    public static CommuteTimeManager getInstance() {
        return instance;
    }

    public boolean isCommuteTimeEnabled() {
        return commuteTimeEnabled;
    }

    public void setCommuteTimeEnabled(boolean enabled) {
        commuteTimeEnabled = enabled;
    }
}
