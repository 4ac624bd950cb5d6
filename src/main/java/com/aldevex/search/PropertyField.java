package com.aldevex.search;

import java.util.Locale;

/**
 * The built-in listing fields. getName() is the field's key in the config ("fieldName"), in
 * FilterCriteria's maps and in sort fields: the constant in camel case, e.g. SQR_FOOTAGE is
 * "SqrFootage". Configured fields outside this list are EXTRA_FIELD.
 */
public enum PropertyField {
    ACRES, ADDRESS, ADDRESS_HIDDEN, ALTERNATE_UID, ASSOCIATION_DUES, AVAILABLE_FOR_PURCHASE, AVAILABLE_ON,
    BATHROOMS, BEDROOMS, BROKER, BROKER_OPEN_HOUSE_DATES, CITY, CONTINGENCY, DATE, DETAILS_JSON_URL,
    EMAIL_FRIEND_URL, EXTRA_FIELD, FAVORITE, FEATURED, FORECLOSED, FORECLOSURE_STATUS, HIDDEN_LISTING, ID18,
    IMAGE_COUNT, IMAGE_HEIGHT, IMAGE_URL, IMAGE_WIDTH, LATITUDE, LISTING_AGENT_ID, LISTING_DATE, LONGITUDE,
    LOT_SIZE, MLS, MLS_ID, NEW_LISTING, OPEN_HOUSE, OPEN_HOUSE_BEGIN_DATE, OPEN_HOUSE_DATES, OPEN_HOUSE_END_DATE,
    OPEN_HOUSE_TYPE, PRICE, PROMINENT_COURTESY_OF, PROPERTY_STATUS, PROPERTY_TAX, PROPERTY_TYPE, PROPERTY_UID,
    PROPERTY_URL, RENT, REQUEST_SHOWING_URL, SOLD_DATE, SQR_FOOTAGE, STATE, YEAR_BUILT, ZIPCODE;

    private final String fieldName;

    PropertyField() {
        StringBuilder camel = new StringBuilder();
        for (String word : name().split("_")) {
            camel.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.US));
        }
        fieldName = camel.toString();
    }

    public String getName() {
        return fieldName;
    }

    /** The field of that name (any case); EXTRA_FIELD for any other name. */
    public static PropertyField fromString(String name) {
        for (PropertyField field : values()) {
            if (field.fieldName.equalsIgnoreCase(name)) {
                return field;
            }
        }
        return EXTRA_FIELD;
    }
}
