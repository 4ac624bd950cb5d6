package com.aldevex.search;

/** The kind of value a configured search field holds (config "fieldType"). */
public enum SearchFieldType {
    CHECKBOX("Checkbox"), DATE("Date"), MIN_RANGE("MinRange"), MAX_RANGE("MaxRange"),
    MIN_MAX_RANGE("MinMaxRange"), OPTION_LIST("OptionList"), UNKNOWN("");

    /** FilterCriteria's name for CHECKBOX. */
    public static final SearchFieldType BOOLEAN = CHECKBOX;

    private final String label;

    SearchFieldType(String label) {
        this.label = label;
    }

    public static SearchFieldType fromString(String label) {
        for (SearchFieldType type : values()) {
            if (type.label.equalsIgnoreCase(label)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
