package com.aldevex.util;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Converts raw listing values (JSON numbers, strings, booleans) to field types. */
public final class ValueConverter {

	private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy"};

	private ValueConverter() {
	}

	/** Numbers truncated, numeric strings parsed, true as 1; anything else 0. */
	public static int toInt(Object value) {
		return (int) toDouble(value);
	}

	public static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof String) {
			try {
				return Double.parseDouble(((String) value).trim().replace(",", ""));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/** True for true, a non-zero number, or "true", "yes", "y" or a non-zero number as text. */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || toDouble(s) != 0;
		}
		return false;
	}

	/** Null for null and JSON null, otherwise the value's text. */
	public static String toStringValue(Object value) {
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}

	/** A Date, a number of milliseconds, or text in one of DATE_FORMATS; null otherwise. */
	public static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		if (value instanceof String) {
			for (String format : DATE_FORMATS) {
				try {
					SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
					parser.setLenient(false);
					return parser.parse((String) value);
				} catch (ParseException e) {
					// try the next format
				}
			}
		}
		return null;
	}

	/** For example 250000 gives "$250,000". */
	public static String formatPrice(int price) {
		return new DecimalFormat("$###,###").format(price);
	}
}
