package com.aldevex.views;

import com.aldevex.R;

/**
 * The contact menu's actions: an agent's contacts and carts; SELECT_DEFAULT, posted, puts the menu
 * back on its default one.
 */
public enum ContactMenuOption {
    SELECT_DEFAULT(0), CONTACTS(R.string.mlsContactsTitle), CARTS(R.string.mlsCartsTitle);

    public final int labelResId;

    ContactMenuOption(int labelResId) {
        this.labelResId = labelResId;
    }
}
