package com.aldevex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import java.io.File;

/** Email checks and the email and file intents. */
public final class ValidationUtils {

	private ValidationUtils() {
	}

	public static boolean isValidEmail(CharSequence email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
	}

	/** Opens a mail app addressed to the email; throws ActivityNotFoundException without one. */
	public static void sendEmail(Activity activity, String email) {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
	}

	public static void composeEmail(Activity activity, String email) {
		sendEmail(activity, email);
	}

	/** Offers the file to other apps through the app's file provider (authority: package + ".provider"). */
	public static void shareFile(Context context, File file) {
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		Intent intent = new Intent(Intent.ACTION_SEND).setType(context.getContentResolver().getType(uri))
				.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
