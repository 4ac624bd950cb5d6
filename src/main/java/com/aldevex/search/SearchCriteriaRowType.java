package com.aldevex.search;

/** The kinds of row on the search screen. */
public enum SearchCriteriaRowType { DefaultRow, ToggleRow, SpinnerRow, DateRow, ToggleSwitch, SliderRow, MultiSelectRow }
