/*
 * Tests the static email and phone helpers in ValidationUtils and PhoneActions on sample inputs.
 * It covers which addresses and numbers are valid, with and without a country code, how numbers
 * become digits for storage and formatted text for display, and how emails are compared.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The email and phone checks the login, registration, contact and onboarding forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValidationRulesTest {

    @Test
    public void emailNeedsAUserAndADomain() {
        assertTrue(ValidationUtils.isValidEmail("pat.smith@example.com"));
        // Surrounding spaces are tolerated, and so is a domain of several parts.
        assertTrue(ValidationUtils.isValidEmail(" pat@example.co.uk "));
        assertFalse(ValidationUtils.isValidEmail("pat@"));
        assertFalse(ValidationUtils.isValidEmail("pat.example.com"));
        assertFalse(ValidationUtils.isValidEmail(""));
        // Empty and null input both give false rather than throwing.
        assertFalse(ValidationUtils.isValidEmail(null));
    }

    @Test
    public void phoneIsTenDigitsOrWithCountryCodeWhenAllowed() {
        // Separators are ignored, and ten digits are valid without the country-code flag.
        assertTrue(PhoneActions.isValidPhone("(303) 555-0123", false));
        assertTrue(PhoneActions.isValidPhone("303.555.0123", false));
        // A leading country code 1 is accepted only when the flag is true.
        assertFalse(PhoneActions.isValidPhone("1 303 555 0123", false));
        assertTrue(PhoneActions.isValidPhone("1 303 555 0123", true));
        assertTrue(PhoneActions.isValidPhone("+44 20 7946 0958", true));
        assertFalse(PhoneActions.isValidPhone("+44 20 7946 0958", false));
        // Seven digits are too short even with the flag, and a letter among the digits makes a
        // number invalid.
        assertFalse(PhoneActions.isValidPhone("555-0123", true));
        assertFalse(PhoneActions.isValidPhone("303-555-012x", true));
        assertFalse(PhoneActions.isValidPhone(null, true));
    }

    @Test
    public void phoneIsStoredAsDigitsAndShownFormatted() {
        // normalize keeps only the digits, while normalizePhoneNumber also keeps a leading plus.
        assertEquals("3035550123", PhoneActions.normalize("(303) 555-0123"));
        assertEquals("+442079460958", PhoneActions.normalizePhoneNumber("+44 20 7946 0958"));
        // An eleven-digit number starting with 1 loses the 1 and the remaining ten digits are
        // formatted.
        assertEquals("(303) 555-0123", PhoneActions.formatPhone("13035550123"));
        assertEquals("555-0123", PhoneActions.formatNumber("555-0123"));
        // emailsEqual trims and ignores case, yet two empty emails are not equal.
        assertTrue(PhoneActions.emailsEqual("Pat@Example.com ", "pat@example.com"));
        assertFalse(PhoneActions.emailsEqual("", ""));
    }
}
