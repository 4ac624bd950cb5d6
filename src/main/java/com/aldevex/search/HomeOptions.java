package com.aldevex.search;

import android.os.Bundle;

import com.aldevex.config.AppConfig;

/** The search options the app knows: search and item types, statuses, property kinds, option lists. */
public class HomeOptions {

    /** How a search finds its place: device location, last or given map region, region list, list. */
    public enum SearchType { GPS, LAST_MAP, REGION_MAP, REGION_LIST, LIST }

    /** The kinds of search item (suggestion) and their names in requests and saved searches. */
    public enum SearchItem {
        LISTING, BOUNDED_SEARCH, SERVER_AREA, FILTER, CENTER_AT, CURRENT_LOCATION;

        public String getJsonName() {
            return name();
        }

        public static SearchItem fromString(String name) {
            for (SearchItem item : values()) {
                if (item.name().equalsIgnoreCase(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** Status kinds; a configured status (mraFilterPropertyStatusList) belongs to one by its group. */
    public enum PropertyStatus {
        ACTIVE("Active"), RENTAL("Rental"), CONTINGENT("Contingent"), FORECLOSURE("Foreclosure");

        private final String name;

        PropertyStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static PropertyStatus fromString(String name) {
            for (PropertyStatus status : values()) {
                if (status.name.equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return null;
        }
    }

    /** Property kinds the app treats apart: a cluster of listings, a rental (a type's mappedType). */
    public enum PropertyType {
        GENERIC_CLUSTER("GenericCluster"), RENTAL("Rental");

        private final String name;

        PropertyType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean equalsOptionItem(OptionItem item) {
            return item != null && name.equalsIgnoreCase(item.getMappedType() != null ? item.getMappedType() : item.getValue());
        }

        public static PropertyType fromString(String name) {
            for (PropertyType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Which open houses a search wants. */
    public enum OpenHouseType {
        BOTH, PUBLIC, BROKER;

        public static OpenHouseType fromString(String name) {
            for (OpenHouseType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** A field's options: the configured status or type list, or the field's own "optionList". */
    public static OptionList getOptionList(String fieldName) {
        AppConfig config = AppConfig.getInstance();
        if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(fieldName)) {
            return config.getOptionList("mraFilterPropertyStatusList");
        }
        if (PropertyField.PROPERTY_TYPE.getName().equalsIgnoreCase(fieldName)) {
            return config.getOptionList("mraPropertyTypeList");
        }
        Bundle field = config.getFieldParams(fieldName);
        return field == null ? null : field.<OptionList>getParcelable("optionList");
    }

    public static OptionList getDefaultOptionList(String fieldName) {
        return getOptionList(fieldName);
    }

    public static OptionList optionListFor(String fieldName) {
        return getOptionList(fieldName);
    }
}
