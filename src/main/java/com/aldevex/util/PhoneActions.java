/*
 * Normalizes, validates and formats North American phone numbers, then opens the dialer or the
 * messaging app for one and reports the chosen action to an optional callback. The many alias
 * methods each forward to one implementation. Changes in behaviour belong in normalize,
 * isValidPhone, formatPhone, canPlaceCalls, dial, text or showCallOptions.
 */
package com.aldevex.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.aldevex.BaseApplication;

/** Phone number checks and formatting (North American numbers), and the call and text actions. */
public final class PhoneActions {

	public interface PhoneActionCallback {
		void onCall(String number);

		void onText(String number);
	}

	private PhoneActions() {
	}

	/** The digits of the number ("" for null), keeping a leading '+'. */
	public static String normalize(String number) {
		if (number == null) {
			return "";
		}
		// For example, "+1 (303) 555-0123" gives "+13035550123".
		String digits = number.replaceAll("[^0-9]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	public static String normalizePhoneNumber(String number) {
		return normalize(number);
	}

	/**
	 * Ten digits; with allowCountryCode also eleven starting with 1, or 8 to 15 digits after a '+'.
	 * Only digits, spaces, dots, dashes, brackets and a leading '+' may appear.
	 */
	public static boolean isValidPhone(String number, boolean allowCountryCode) {
		// The text is checked before normalizing, because normalize would silently drop letters,
		// as in 303-CALL-NOW.
		if (number == null || !number.trim().matches("\\+?[0-9 ().-]+")) {
			return false;
		}
		String digits = normalize(number);
		if (digits.startsWith("+")) {
			// The length counts the '+', so 9 to 16 characters means 8 to 15 digits.
			return allowCountryCode && digits.length() >= 9 && digits.length() <= 16;
		}
		// For example, 303.555.0123 passes with or without allowCountryCode, while 1 303 555 0123
		// passes only with it.
		return digits.length() == 10 || (allowCountryCode && digits.length() == 11 && digits.charAt(0) == '1');
	}

	public static boolean isValidNumber(String number, boolean allowCountryCode) {
		return isValidPhone(number, allowCountryCode);
	}

	public static boolean isValidPhoneNumber(String number, boolean allowCountryCode) {
		return isValidPhone(number, allowCountryCode);
	}

	public static boolean isPhoneNumber(String number, boolean allowCountryCode) {
		return isValidPhone(number, allowCountryCode);
	}

	/** (303) 555-0123 for ten digits (after an optional leading 1); other numbers as given. */
	public static String formatPhone(String number) {
		String digits = normalize(number);
		if (digits.length() == 11 && digits.charAt(0) == '1') {
			// A leading country code 1 is dropped, so 1-303-555-0123 formats like the ten-digit
			// form.
			digits = digits.substring(1);
		}
		if (digits.length() != 10) {
			// Anything else, including '+' numbers and null, comes back exactly as passed in.
			return number;
		}
		return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
	}

	public static String formatNumber(String number) {
		return formatPhone(number);
	}

	/** Both non-empty and equal, ignoring case and surrounding spaces. */
	public static boolean emailsEqual(String first, String second) {
		return !TextUtils.isEmpty(first) && !TextUtils.isEmpty(second) && first.trim().equalsIgnoreCase(second.trim());
	}

	public static boolean canPlaceCalls() {
		// Checks the telephony feature through the application context, so no activity is needed.
		return BaseApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean canMakeCalls() {
		return canPlaceCalls();
	}

	public static void dial(Activity activity, String number) {
		dial(activity, number, null);
	}

	public static void dial(Activity activity, String number, PhoneActionCallback callback) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", normalize(number), null)));
		if (callback != null) {
			// The callback gets the number as it was passed in, not the normalized one, after the
			// activity is started.
			callback.onCall(number);
		}
	}

	public static void text(Activity activity, String number, PhoneActionCallback callback) {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", normalize(number), null)));
		if (callback != null) {
			callback.onText(number);
		}
	}

	/** Lets the user call or text the number. */
	public static void showCallOptions(final Activity activity, final String number, final PhoneActionCallback callback) {
		new AlertDialog.Builder(activity).setTitle(formatPhone(number))
				.setItems(new CharSequence[] {"Call", "Text"}, (d, which) -> {
					// Item 0 is Call and item 1 is Text, matching the order of the array above.
					if (which == 0) {
						dial(activity, number, callback);
					} else {
						text(activity, number, callback);
					}
				}).show();
	}

	public static void showContactOptions(Activity activity, String number, PhoneActionCallback callback) {
		showCallOptions(activity, number, callback);
	}

	public static void callOrText(Activity activity, String number, PhoneActionCallback callback) {
		showCallOptions(activity, number, callback);
	}
}
