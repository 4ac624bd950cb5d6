package com.aldevex.util;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the loosely typed values of listing JSON (numbers, strings, booleans, dates). */
public class ValueConverter {

    private static boolean isNull(Object value) {
        return value == null || value == JSONObject.NULL;
    }

    public static String toStringValue(Object value) {
        return isNull(value) ? null : String.valueOf(value);
    }

    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return isNull(value) ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInt(Object value) {
        return (int) toDouble(value);
    }

    /** true, "true", "1" or a non-zero number. */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = toStringValue(value);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** A yyyy-MM-dd date, or milliseconds since 1970; null otherwise. */
    public static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        try {
            return isNull(value) ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }

    /** e.g. "$1,250,000". */
    public static String formatPrice(int price) {
        return new DecimalFormat("$###,###").format(price);
    }
}
