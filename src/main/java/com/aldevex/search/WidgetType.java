package com.aldevex.search;

/** The control a search field shows (config "widgetType"). */
public enum WidgetType {
    UNKNOWN(""), CHECKBOX("Checkbox"), OPTION_PICKER("Options"), DATE_PICKER("Date"), RANGE_PICKER("Range"),
    TOGGLE_SWITCH("Toggle"), SLIDER("Slider");

    private final String label;

    WidgetType(String label) {
        this.label = label;
    }

    /** The named widget; without a known name, the usual one for the field type. */
    public static WidgetType getFieldWidgetType(String widgetName, SearchFieldType fieldType) {
        for (WidgetType type : values()) {
            if (type != UNKNOWN && type.label.equalsIgnoreCase(widgetName)) {
                return type;
            }
        }
        switch (fieldType) {
            case CHECKBOX:
                return CHECKBOX;
            case DATE:
                return DATE_PICKER;
            case OPTION_LIST:
                return OPTION_PICKER;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                return RANGE_PICKER;
            default:
                return UNKNOWN;
        }
    }
}
