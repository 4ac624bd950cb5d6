/*
 * Tests the camera overlay that shows nearby listings as cards, with Robolectric shadows standing
 * in for the camera, sensors, location and preview surface. One stub server serves the whole
 * class; it starts once and the app is pointed at it again before each test. Each test sets up the
 * device by hand and opens the screen either from the map's Nearby menu or directly. It then feeds
 * compass readings with face, draws the overlay and taps it column by column to find the cards.
 * The controller field is shared with close, which shuts any screen a test left open after every
 * test.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.R;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.views.NavigationMenuView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeSpotterActivityTest {
    /**
     * Static: started once before all tests and stopped once after them.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by close; a test that closes the screen itself clears it so it is not
     * destroyed twice.
     */
    private ActivityController<HomeSpotterActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // The override is static and other test classes reset it after their tests, so it is set
        // again here before each one.
        com.aldevex.BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    /** Closes the screen, which stops its render thread and releases the camera. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private HomeSpotterActivity open(Intent intent) {
        // setup() takes the screen through create, start and resume, so it is fully up when this
        // returns.
        controller = Robolectric.buildActivity(HomeSpotterActivity.class, intent).setup();
        return controller.get();
    }

    /** The device: a rear camera, the two sensors, and a location fix (670 m due south of 6505 Zuni St). */
    private void device() {
        // Both permissions are granted up front, so the screen has nothing to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        deviceWithoutPermissions();
    }

    private void deviceWithoutPermissions() {
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 facing back is the rear camera the screen requires.
        ShadowCamera.addCameraInfo(0, rear);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        fix(39.770713, -104.990709);
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A fix accurate to 5 metres, set as the GPS provider's last known location.
        fix.setAccuracy(5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The phone held upright, its camera facing the bearing (degrees from north): gravity along +y, the field north and down. */
    private void face(double bearing) {
        double b = Math.toRadians(bearing);
        // For bearing 0 the field is (0, -40, -20), pointing north along -z and down; for 180 it
        // is (0, -40, 20), so north lies behind the camera; for 90 it is (-20, -40, 0).
        sense(new float[]{(float) (-20 * Math.sin(b)), -40, (float) (-20 * Math.cos(b))});
    }

    private void sense(float[] field) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Each round sends a field reading and then gravity, 60 rounds in all; cloning keeps each
        // event's values apart from the array passed in.
        for (int i = 0; i < 60; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(field.clone()).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 9.81f, 0}).build());
        }
    }

    /** Lets the render thread pass the orientation on, then draws the overlay as the screen would. */
    private static void draw(HomeSpotterOverlayView overlay) throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Draws into an off-screen bitmap of the overlay's own size; the taps that follow hit what
        // this draw placed.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps down the overlay's column at x until a card is picked; the y of the hit or -1. */
    private static int tapColumn(HomeSpotterOverlayView overlay, ViewPager pager, int x) {
        // Starts 4 px down and steps 16 px, so on an overlay 800 px tall it tries y = 4, 20 and so
        // on up to 788, 50 taps in all.
        for (int y = 4; y < overlay.getHeight(); y += 16) {
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same point and time make one tap.
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            // The pager shows only once a card is picked, which ends the scan.
            if (pager.getVisibility() == View.VISIBLE) {
                return y;
            }
        }
        return -1;
    }

    /** The preview's surface comes up, as the window would make it. */
    private static void surfaceUp(HomeSpotterActivity activity) {
        // The preview's first child is its SurfaceView.
        SurfaceView surface = (SurfaceView) ((HomeSpotterPreview) activity.findViewById(R.id.home_spotter_preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // The fake holder makes no surface by itself, so the callbacks the preview registered
            // are run by hand, created before changed, in the order a window would use.
            callback.surfaceCreated(surface.getHolder());
        }
        // The size is taken from the view itself, with format 0.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, surface.getWidth(), surface.getHeight());
    }

    /** From the launcher to the map, "Nearby" in its menu, and its overlay once the nearby listings are placed. */
    private HomeSpotterOverlayView nearby() throws Exception {
        MapActivity map = MapActivityTest.start();
        ((NavigationMenuView) map.findViewById(R.id.navigation_menu)).findViewWithTag(NavigationMenuView.MenuButton.HomeSpotter).performClick();
        // The menu starts the screen as a new activity; its intent is taken here and built below.
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(HomeSpotterActivity.class.getName(), opened.getComponent().getClassName());

        HomeSpotterActivity activity = open(opened);
        surfaceUp(activity);

        HomeSpotterOverlayView overlay = activity.findViewById(R.id.home_spotter_overlay);
        ViewPager pager = (ViewPager) overlay.getChildAt(0);
        // Waits until the nearby listings have reached the pager's adapter.
        MapActivityTest.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return overlay;
    }

    @Test
    public void nearbyListingsFollowTheCameraAndACardOpensItsDetails() throws Exception {
        device();
        HomeSpotterOverlayView overlay = nearby();
        HomeSpotterActivity activity = controller.get();
        ViewPager pager = (ViewPager) overlay.getChildAt(0);
        // The loading view is gone once the listings have loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());

        // Facing south, the listing north of the user is nowhere on the overlay.
        face(180);
        draw(overlay);
        // Columns 64 px apart across the whole width; every one of them must miss.
        for (int x = 4; x < overlay.getWidth(); x += 64) {
            assertEquals(-1, tapColumn(overlay, pager, x));
        }

        // Facing north, it sits in the middle, clear of both edges; a tap there shows its card.
        face(0);
        draw(overlay);
        // Columns 4 px in from each edge miss, so the card sits clear of both edges.
        assertEquals(-1, tapColumn(overlay, pager, 4));
        assertEquals(-1, tapColumn(overlay, pager, overlay.getWidth() - 4));
        assertTrue(tapColumn(overlay, pager, overlay.getWidth() / 2) > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getAdapter().getCount());
        TextView card = (TextView) pager.getChildAt(0);
        assertTrue(card.getText().toString().contains("6505 Zuni St"));

        card.performClick();
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ListingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The listing travels as a parcelable extra under this key.
        HomeAnnotation listing = details.getParcelableExtra("com.aldevex.ANNOTATION");
        assertEquals("6505 Zuni St", listing.getAddress());

        // Closed, the screen leaves no camera thread behind.
        long cameraThreads = cameraThreads() - 1;
        // The target was taken as the current count less one, for the thread this screen runs.
        controller.pause().stop().destroy();
        // Cleared so that close does not destroy the screen a second time.
        controller = null;
        MapActivityTest.waitUntil(() -> cameraThreads() == cameraThreads);
    }

    private static long cameraThreads() {
        // Counts live threads by name across the whole JVM, so threads left by earlier screens
        // count too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraHandlerThread")).count();
    }

    @Test
    public void aTapOpensOnlyTheCardOfTheListingDrawnUnderIt() throws Exception {
        device();
        // This fix replaces the one that device set.
        fix(40.0040, -105.2820);
        HomeSpotterOverlayView overlay = nearby();
        ViewPager pager = (ViewPager) overlay.getChildAt(0);

        // Facing 1085 Aspen Way, then turning to 7455 Osage St: a tap down the middle finds Osage St alone.
        face(103.5);
        draw(overlay);
        // Turned away with no tap in between, so a card placed by the first draw must not answer.
        face(-82.1);
        draw(overlay);
        assertTrue(tapColumn(overlay, pager, overlay.getWidth() / 2) > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) pager.getChildAt(0)).getText().toString().contains("7455 Osage St"));
    }

    @Test
    public void aPlaceWithNoListingsNearbyLeavesTheOverlayEmpty() throws Exception {
        device();
        HomeSpotterOverlayView overlay = nearby();
        ViewPager pager = (ViewPager) overlay.getChildAt(0);

        // Back on the screen with a fix out on the plains, the listing north of the old fix is gone.
        fix(39.7600, -104.6200);
        // Pausing and resuming is what brings the new fix in and reloads the listings.
        controller.pause().resume();
        // The toast is the screen's sign that the reload found nothing.
        MapActivityTest.waitUntil(() -> "No properties within 1 mile".equals(ShadowToast.getTextOfLatestToast()));
        face(0);
        draw(overlay);
        assertEquals(-1, tapColumn(overlay, pager, overlay.getWidth() / 2));
    }

    @Test
    public void withoutARearCameraTheCameraErrorShows() {
        // With no camera info registered, there is no rear camera.
        ShadowCamera.clearCameraInfo();
        // Opened with a null intent, as the tests that skip the map do.
        HomeSpotterActivity activity = open(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("rear-facing camera"));
        // Going back from the error closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itAsksForLocationAndCameraAndClosesWhenLocationIsRefused() {
        // The same device, but with no permissions granted.
        deviceWithoutPermissions();
        HomeSpotterActivity activity = open(null);
        // Location is asked for first, with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        surfaceUp(activity);
        // Once the surface is up, the camera is asked for with code 4.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Refusing location closes the screen.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFieldTooWeakForACompassWarns() {
        device();
        open(null);
        face(0);
        // The upright reading has magnitude sqrt(0 + 1600 + 400), about 44.7, which raises no
        // warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        // This field's magnitude is sqrt(0 + 25 + 4), about 5.4, far weaker than the 44.7 before.
        sense(new float[]{0, -5, -2});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Compass heading may be inaccurate"));
    }
}
