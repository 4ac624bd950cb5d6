/*
 * Names the layout resources that fragments and dialogs inflate, each field a constant taken from
 * R.layout.
 */
package com.aldevex;

/** Resource ids the code reads by these names. */
public final class LayoutIds {
    public static final int option_section_header = R.layout.option_section_header;
    public static final int option_list_item = R.layout.option_list_item;
    public static final int option_select_dialog = R.layout.option_select_dialog;
    public static final int fragment_search = R.layout.fragment_search;
    public static final int search_criteria_row = R.layout.search_criteria_row;
    public static final int search_suggestion_item = R.layout.search_suggestion_item;
    /**
     * mortgageCalculatorLayout is the one field whose name differs from its layout,
     * mortgage_calculator.
     */
    public static final int mortgageCalculatorLayout = R.layout.mortgage_calculator;
    public static final int save_search_dialog = R.layout.save_search_dialog;
    public static final int fragment_photo_list = R.layout.fragment_photo_list;
}
