/*
 * Builds a row or column of text buttons and remembers which one is selected. There is one button
 * for each MenuButton that has a label and that the configuration and account allow. A tap selects
 * its button and posts a NavigationButtonEvent. refresh rebuilds the buttons and then reapplies
 * the remembered selection, so the choice survives a rebuild. The two inset setters keep the top
 * and bottom padding in step with the system bars.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.R;
import com.aldevex.agent.AccountUtils;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.NavigationButtonEvent;

/**
 * The menu of the app's screens along the bottom (down the side on tablets); a tap posts a
 * NavigationButtonEvent that the showing screen acts on.
 */
public class NavigationMenuView extends LinearLayout {

    /**
     * The constants' order is the buttons' order. A label of 0 marks a screen that never gets a
     * button, as with both ListingDetails constants.
     */
    public enum MenuButton {
        Map(R.string.map_map), List(R.string.map_list), Search(R.string.map_search), SavedSearches(R.string.label_saved_searches), Chat(R.string.nav_chat),
        HomeSpotter(R.string.nav_home_spotter), ListingDetails(0), ListingDetailsHomeSpotter(0),
        AgentRoster(R.string.nav_agents), Agent(R.string.nav_my_agent), Feedback(R.string.nav_feedback), ShareApp(R.string.nav_share_app),
        MyAccount(R.string.MYACCOUNT);

        final int labelResId;

        MenuButton(int labelResId) {
            this.labelResId = labelResId;
        }
    }

    private MenuButton selectedButton;
    /**
     * Kept so setStatusBarHeight, which rewrites all four paddings, does not lose the bottom
     * inset.
     */
    private int bottomInset;

    public NavigationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(ContextCompat.getColor(context, R.color.navigation_background));
        refresh();
    }

    /** Rebuilds the buttons: the screens this app and account offer. */
    public void refresh() {
        removeAllViews();
        for (MenuButton button : MenuButton.values()) {
            // Skips unlabelled constants, Chat unless the config's mraEnableChat is true, and
            // Agent unless the account has an agent.
            if (button.labelResId == 0 || (button == MenuButton.Chat && !AppConfig.getInstance().getBoolean("mraEnableChat"))
                    || (button == MenuButton.Agent && !AccountUtils.hasAgent())) {
                continue;
            }
            TextView view = new TextView(getContext());
            view.setText(button.labelResId);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.navigation_text));
            view.setPadding(0, 24, 0, 24);
            view.setTag(button);
            view.setOnClickListener(v -> {
                setSelectedButton(button);
                EventBusManager.post(new NavigationButtonEvent(button));
            });
            // In a row, zero width with weight 1 shares the width equally, so five buttons get a
            // fifth each. In a column, each button fills the width.
            addView(view, getOrientation() == HORIZONTAL ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Before anything is selected this is null, so every button stays unselected at 60% alpha.
        setSelectedButton(selectedButton);
    }

    public void setSelectedButton(MenuButton button) {
        setSelectedButton(button, true);
    }

    /**
     * The button whose tag is this constant becomes selected and fully opaque; the others become
     * unselected at 60% alpha. A constant with no view, such as a filtered-out Chat, leaves every
     * button dimmed.
     */
    public void setSelectedButton(MenuButton button, boolean animate) {
        selectedButton = button;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i).getTag() == button);
            getChildAt(i).setAlpha(getChildAt(i).getTag() == button ? 1f : 0.6f);
        }
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomInset);
    }

    public void setStatusBarHeight(int statusBarHeight) {
        setPadding(getPaddingLeft(), statusBarHeight, getPaddingRight(), bottomInset);
    }
}
