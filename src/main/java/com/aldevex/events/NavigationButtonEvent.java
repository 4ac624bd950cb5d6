/*
 * Wraps the tapped NavigationMenuView.MenuButton. getMenuButton and getButton both return the same
 * stored button.
 */
package com.aldevex.events;

import com.aldevex.views.NavigationMenuView;

/** A tap on a navigation menu button. */
public class NavigationButtonEvent {
    private final NavigationMenuView.MenuButton menuButton;

    public NavigationButtonEvent(NavigationMenuView.MenuButton menuButton) {
        this.menuButton = menuButton;
    }

    public NavigationMenuView.MenuButton getMenuButton() {
        return menuButton;
    }

    public NavigationMenuView.MenuButton getButton() {
        return menuButton;
    }
}
