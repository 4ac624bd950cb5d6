/*
 * Runs the app end to end under Robolectric with native graphics, so drawing yields real pixels. A
 * StubServer becomes the base URL, the launcher is built, and the activity it asks for is built
 * from the same intent; the main looper is then pumped until the home count shows. Visible texts,
 * map markers and a PNG of the window are written out before the server stops.
 */
package com.aldevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.gms.MapsHost;
import stubs.server.StubServer;

/**
 * The README's start command: starts the stand-in server, launches the app's launcher under
 * Robolectric, follows it to the screen it opens, prints what that screen shows and saves a
 * picture of it (target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
        System.out.println("Server: " + server.getBaseUrl());

        // setup() takes the activity through create, start and resume; the activity it asks to
        // start is only recorded by Robolectric, so the shadow hands back that intent.
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher " + launcher.getClass().getSimpleName() + " opened " + next.getComponent().getClassName());
        // The target class is loaded by the name in the intent and built with that intent, so its
        // extras reach the new screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        TextView count = screen.findViewById(R.id.count_label);
        // Polls for up to 30 seconds until the count label ends with "homes": each pass runs what
        // was posted to the main looper, then sleeps 50 ms so background work can post its
        // results.
        for (long end = System.currentTimeMillis() + 30000; !count.getText().toString().endsWith("homes") && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A further half second and one more idle pick up updates posted after the count appeared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        System.out.println("On the screen (" + root.getWidth() + "x" + root.getHeight() + "):");
        print(root);
        MapsHost.StandInMap map = MapsHost.current();
        System.out.println("Map: " + map.markers.size() + " markers, " + map.delegate.getCameraPosition());
        for (MapsHost.StandInMap.MarkerState marker : map.markers) {
            System.out.println("  marker at " + marker.props.get("Position") + ", drawn at " + marker.bounds());
        }

        // The bitmap takes the decor view's laid-out size, so the window must have been measured;
        // the file goes into target, which has to exist, and try-with-resources closes the stream.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start-screen.png");
        server.stop();
    }

    private static void print(View view) {
        // An invisible or zero-width view is skipped with its whole subtree, so only what is laid
        // out and shown is printed, depth first.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
