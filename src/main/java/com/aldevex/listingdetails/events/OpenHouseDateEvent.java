package com.aldevex.listingdetails.events;

/** An open house date was picked: asks for the request-showing panel with it selected. */
public class OpenHouseDateEvent {
    private final int selectedIndex;

    public OpenHouseDateEvent(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
