package com.aldevex.views;

/** The contact menu's actions; SELECT_DEFAULT, posted, puts the menu back on its default one. */
public enum ContactMenuOption {
    SELECT_DEFAULT
}
