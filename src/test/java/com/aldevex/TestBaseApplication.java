// Stand-in for a device with Google Play: the app as Robolectric runs it, with the Play Store, GL ES 2 and the maps host.
package com.aldevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;

import stubs.gms.MapsHost;

public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(getPackageManager()).installPackage(playStore);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        MapsHost.install();
        try { // each test's app gets a fresh default bus: screens an earlier test left registered don't catch its events
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
