/*
 * Tests ValueConverter's static conversions of loosely typed values into ints, doubles, booleans,
 * strings and Dates, plus its price formatting. The inputs are numbers, text, flags and
 * JSONObject.NULL. It runs as plain JUnit without the Robolectric runner.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** How listing values from the server and the listing file become field values. */
public class ValueConverterTest {

    @Test
    public void numbersComeFromNumbersTextAndFlags() {
        assertEquals(425000, ValueConverter.toInt(425000L));
        // Numeric text with a fraction is truncated: "3.0" gives 3. A grouping comma is dropped,
        // true counts as 1, and unparseable text gives 0.
        assertEquals(3, ValueConverter.toInt("3.0"));
        assertEquals(1250, ValueConverter.toInt("1,250"));
        assertEquals(1, ValueConverter.toInt(true));
        assertEquals(0, ValueConverter.toInt("n/a"));
        assertEquals(2.5, ValueConverter.toDouble("2.5"), 0);
        // JSONObject.NULL counts as zero.
        assertEquals(0, ValueConverter.toDouble(JSONObject.NULL), 0);
    }

    @Test
    public void flagsAndText() {
        // "Yes" and 1 both count as true, and null gives false rather than throwing.
        assertTrue(ValueConverter.toBoolean("Yes"));
        assertTrue(ValueConverter.toBoolean(1));
        assertFalse(ValueConverter.toBoolean("false"));
        assertFalse(ValueConverter.toBoolean(null));
        // JSONObject.NULL becomes Java null, not the text "null".
        assertNull(ValueConverter.toStringValue(JSONObject.NULL));
        assertEquals("12", ValueConverter.toStringValue(12));
    }

    @Test
    public void datesFromTextOrMilliseconds() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The expected Date is midnight in the default time zone, so both the ISO and the
        // month/day/year forms must parse to that same instant.
        assertEquals(day.parse("2024-03-05"), ValueConverter.toDate("2024-03-05"));
        assertEquals(day.parse("2024-03-05"), ValueConverter.toDate("03/05/2024"));
        // A long is read as epoch milliseconds.
        assertEquals(1700000000000L, ValueConverter.toDate(1700000000000L).getTime());
        // Text that is no date and null both give null.
        assertNull(ValueConverter.toDate("soon"));
        assertNull(ValueConverter.toDate(null));
    }

    @Test
    public void priceHasDollarsAndThousands() {
        Locale previous = Locale.getDefault();
        // The default locale is set to US so the dollar sign and comma grouping are predictable,
        // and the finally block restores it for other tests.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("$250,000", ValueConverter.formatPrice(250000));
            assertEquals("$1,200,000", ValueConverter.formatPrice(1200000));
        } finally {
            Locale.setDefault(previous);
        }
    }
}
