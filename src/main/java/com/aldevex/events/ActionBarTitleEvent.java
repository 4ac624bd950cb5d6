/*
 * Describes an action bar title either as a string resource id or as text with an optional
 * subtitle. The update flag defaults to true whenever a constructor without it is used.
 */
package com.aldevex.events;

/** Asks the screen to show a title (and subtitle) in its action bar, as text or string ids. */
public class ActionBarTitleEvent {
    private final CharSequence title;
    private final CharSequence subtitle;
    private final int titleResId;
    private final boolean update;

    public ActionBarTitleEvent(int titleResId) {
        this(titleResId, true);
    }

    /**
     * The resource form leaves both text fields null.
     */
    public ActionBarTitleEvent(int titleResId, boolean update) {
        this.title = null;
        this.subtitle = null;
        this.titleResId = titleResId;
        this.update = update;
    }

    public ActionBarTitleEvent(CharSequence title) {
        this(title, true);
    }

    public ActionBarTitleEvent(CharSequence title, boolean update) {
        this(title, null, update);
    }

    /**
     * The text form sets titleResId to 0, which is how isResourceBased tells the two forms apart.
     */
    public ActionBarTitleEvent(CharSequence title, CharSequence subtitle, boolean update) {
        this.title = title;
        this.subtitle = subtitle;
        this.titleResId = 0;
        this.update = update;
    }

    /**
     * A resource id of 0 therefore counts as text based. For example, new ActionBarTitleEvent(0)
     * reports false here and has a null title.
     */
    public boolean isResourceBased() {
        return titleResId != 0;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /** -1: no subtitle. */
    public int getSubtitleResId() {
        return -1;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public boolean shouldUpdate() {
        return update;
    }
}
