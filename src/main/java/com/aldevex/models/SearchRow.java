package com.aldevex.models;

import android.os.Bundle;

import com.aldevex.search.SearchCriteriaRowType;

/** One row of the search screen: its label, value text, kind and the search field it edits. */
public class SearchRow {
    private final String label;
    private final String value;
    private final SearchCriteriaRowType rowType;
    private int selectedIndex;
    private boolean checked;
    private String[] items;
    private Bundle bundle;

    public SearchRow(String label, SearchCriteriaRowType rowType) {
        this(label, null, rowType);
    }

    public SearchRow(String label, String value, SearchCriteriaRowType rowType) {
        this(label, value, 0, rowType);
    }

    /** For a toggle switch the label and value are the texts of its two positions. */
    public SearchRow(String label, String value, int selectedIndex, SearchCriteriaRowType rowType) {
        this.label = label;
        this.value = value;
        this.selectedIndex = selectedIndex;
        this.rowType = rowType;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public SearchCriteriaRowType getRowType() {
        return rowType;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The slider's labels. */
    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
