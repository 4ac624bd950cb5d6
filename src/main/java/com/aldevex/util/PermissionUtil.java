/*
 * Checks runtime permissions against the application context and throws PermissionDeniedException
 * with those not granted. It also starts system permission requests from an activity or a
 * fragment, optionally after a rationale dialog. The check methods never prompt. Request results
 * arrive through the activity's or fragment's permission callback with the given request code.
 */
package com.aldevex.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;

import java.util.ArrayList;
import java.util.List;

/** Runtime permission checks and requests. */
public final class PermissionUtil {

	private PermissionUtil() {
	}

	/** Throws with the permissions of the list that are not granted. */
	public static void checkPermissions(String... permissions) throws PermissionDeniedException {
		// Every permission is checked before throwing, so the exception lists all the missing
		// ones, not just the first. An empty argument list never throws.
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(BaseApplication.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			throw new PermissionDeniedException(missing.toArray(new String[0]));
		}
	}

	/**
	 * checkPermission, requirePermission and request all run the same single-permission check and
	 * show no prompt.
	 */
	public static void checkPermission(String permission) throws PermissionDeniedException {
		checkPermissions(permission);
	}

	public static void requirePermission(String permission) throws PermissionDeniedException {
		checkPermissions(permission);
	}

	public static void request(String permission) throws PermissionDeniedException {
		checkPermissions(permission);
	}

	/** Asks for the permissions, first explaining why when a rationale is given and the system advises it. */
	public static void requestPermission(final Activity activity, String rationale, final int requestCode, final String... permissions) {
		boolean explain = false;
		for (String permission : permissions) {
			// The rationale is due if the system advises it for at least one of the permissions.
			explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}
		if (rationale != null && explain) {
			// Nothing is requested until OK is tapped; a dialog dismissed any other way requests
			// nothing.
			new AlertDialog.Builder(activity).setMessage(rationale)
					.setPositiveButton(android.R.string.ok, (d, w) -> ActivityCompat.requestPermissions(activity, permissions, requestCode))
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	public static void show(Activity activity, String rationale, int requestCode, String... permissions) {
		requestPermission(activity, rationale, requestCode, permissions);
	}

	/** As requestPermission, with the result going to the fragment. */
	public static void requestPermissions(final Fragment fragment, String rationale, final int requestCode, final String... permissions) {
		boolean explain = false;
		for (String permission : permissions) {
			explain |= fragment.shouldShowRequestPermissionRationale(permission);
		}
		if (rationale != null && explain) {
			new AlertDialog.Builder(fragment.requireContext()).setMessage(rationale)
					.setPositiveButton(android.R.string.ok, (d, w) -> fragment.requestPermissions(permissions, requestCode))
					.show();
		} else {
			// The request goes through the fragment, so the fragment's own
			// onRequestPermissionsResult receives the result.
			fragment.requestPermissions(permissions, requestCode);
		}
	}
}
