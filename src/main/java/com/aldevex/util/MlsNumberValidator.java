package com.aldevex.util;

/** Tells MLS numbers from other search text. */
public class MlsNumberValidator {

    /** Six or more letters and digits, with a digit (so not a five-digit zip code). */
    public static boolean isMlsNumber(String text) {
        return text != null && text.length() >= 6 && text.matches("[A-Za-z0-9]*[0-9][A-Za-z0-9]*");
    }

    /** Five digits. */
    public static boolean isZipCode(String text) {
        return text != null && text.matches("[0-9]{5}");
    }
}
