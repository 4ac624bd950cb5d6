/*
 * Checks whether the device can show Google Maps, shows an install or update dialog when it
 * cannot, and creates the map fragment. It also resolves the map activity class named by AppConfig
 * and builds the intent that opens it with the user's last filter criteria.
 * checkProviderAvailability first runs local checks for OpenGL ES and the Play Store, then asks
 * GoogleApiAvailability. The resulting code picks which dialog, if any, appears. All methods are
 * static and keep no state.
 */
package com.aldevex.maps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.common.GoogleApiAvailability;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StringRes;
import com.aldevex.config.AppConfig;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.google.GoogleMapFragment;
import com.aldevex.search.SortField;

/**
 * Helpers for choosing the map provider and creating the map screen intent.
 */
@SuppressWarnings("rawtypes")
public class MapProvider {

    public static enum MapProviderType {
        GOOGLE_MAPS_V2
    }

    /**
     * When either local check fails, Play services is never queried. The fixed code returned here
     * matches none of the cases below, so it leads to the update dialog.
     */
    private static int resolveAvailabilityCode(Context context, GoogleApiAvailability apiAvailability) {
        if (!hasRequiredGlEs(context) || !hasPlayStore(context)) {
            // reported as an invalid service
            return 9;
        }
        return apiAvailability.isGooglePlayServicesAvailable(context);
    }

    /**
     * Returns null for any provider type other than GOOGLE_MAPS_V2, including null.
     */
    public static MraMapFragment createFragment(MapProviderType providerType) {
        MraMapFragment fragment = null;
        if (providerType == MapProviderType.GOOGLE_MAPS_V2) {
            fragment = new GoogleMapFragment();
        }
        return fragment;
    }

    /**
     * An explicit "mraMapName" setting wins, then the switching flag, then the plain map activity.
     * The chosen name is prefixed with "activities." and resolved through
     * BaseApplication.classForName. createMapIntent repeats this choice, so the two must change
     * together.
     */
    public static Class getMapActivityClass() throws ClassNotFoundException {
        AppConfig config = AppConfig.getInstance();
        String className;
        if (config.has("mraMapName")) {
            className = AppConfig.getInstance().getString("mraMapName");
        } else if (config.getBoolean("mraMlsSwitchingEnabled")) {
            className = "MapMlsSwitchingActivity";
        } else {
            className = "MapActivity";
        }
        String fullNameString = String.format("activities.%s", className);
        return BaseApplication.classForName(fullNameString);
    }

    /**
     * Every branch returns GOOGLE_MAPS_V2, so the result is never null. The code only decides the
     * dialog: codes 0 and 2 show none, 1 and 3 show the install dialog, and any other code shows
     * the update dialog. The cancel listener is passed on to whichever dialog appears.
     */
    public static MapProviderType checkProviderAvailability(Context activityContext, OnCancelListener onDialogCancelListener) {
        MapProviderType result = null;
        int availabilityCode = resolveAvailabilityCode(activityContext, GoogleApiAvailability.getInstance());
        switch (availabilityCode) {
        case 0: // success
            result = MapProviderType.GOOGLE_MAPS_V2;
            break;
        case 1: // service missing
            result = MapProviderType.GOOGLE_MAPS_V2;
            showInstallMapsDialog(activityContext, onDialogCancelListener);
            break;
        case 2: // service update required
            result = MapProviderType.GOOGLE_MAPS_V2;
            break;
        case 3: // service disabled
            result = MapProviderType.GOOGLE_MAPS_V2;
            showInstallMapsDialog(activityContext, onDialogCancelListener);
            break;
        default:
            result = MapProviderType.GOOGLE_MAPS_V2;
            showMapsUpdateDialog(activityContext, onDialogCancelListener);
            break;
        }
        return result;
    }

    /**
     *
     * @param originContext
     *            - context for the container class to create the intent
     * @return an intent for a map activity
     */
    public static Intent createMapIntent(Context originContext) throws ClassNotFoundException {
        // Resolving the class can throw ClassNotFoundException, which is passed to the caller.
        AppConfig config = AppConfig.getInstance();
        String intentActivityName;
        if (config.has("mraMapName")) {
            intentActivityName = AppConfig.getInstance().getString("mraMapName");
        } else if (config.getBoolean("mraMlsSwitchingEnabled")) {
            intentActivityName = "MapMlsSwitchingActivity";
        } else {
        	intentActivityName = "MapActivity";
        }
        final BaseApplication app = BaseApplication.getInstance();
        String fullClassNameString = String.format("activities.%s", intentActivityName);
        Intent intent = new Intent(originContext, BaseApplication.classForName(fullClassNameString));
        FilterCriteria filterCriteria = app.getLastCriteria();
        // With no earlier search, defaults are used, sorted by "Price" descending, with an empty
        // search category.
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setDefaultValues();
            filterCriteria.addSortField("Price", SortField.SortOrder.DESCENDING);
            filterCriteria.setSearchCategory("");
        }
        intent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
        // With CLEAR_TOP, an existing map activity in the task is reused and the activities above
        // it are finished, instead of stacking a second map screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private static boolean hasRequiredGlEs(Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so this requires OpenGL ES
        // 2.0 or later.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    private static boolean hasPlayStore(Context context) {
        boolean result = false;
        try {
            // Only whether the package is installed matters. A missing package throws
            // NameNotFoundException and gives false.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    private static void showInstallMapsDialog(final Context context, OnCancelListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(StringRes.maps_install_title);
        alertDialog.setMessage(StringRes.maps_install_message);
        alertDialog.setPositiveButton(StringRes.maps_install_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                context.startActivity(installIntent);
            }
        });
        // Back or an outside tap invokes the caller's cancel listener. The install button does
        // not.
        alertDialog.setOnCancelListener(listener);
        alertDialog.show();
    }

    private static void showMapsUpdateDialog(final Context context, final OnCancelListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(StringRes.maps_update_title);
        alertDialog.setMessage(StringRes.maps_update_message);
        // The dismiss button calls the listener directly, so this dialog needs a non-null
        // listener, and dismissing acts the same as cancelling.
        alertDialog.setPositiveButton(StringRes.maps_update_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel(dialog);
            }
        });
        alertDialog.setNegativeButton(StringRes.maps_update_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                context.startActivity(installIntent);
            }
        });
        alertDialog.setOnCancelListener(listener);
        alertDialog.show();
    }

}
