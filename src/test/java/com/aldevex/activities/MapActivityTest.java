package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.maps.MapProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubs.gms.MapsHost;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    private static StubServer server;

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
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static MapActivity start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MapProvider.getMapActivityClass().getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        MapActivity map = (MapActivity) Robolectric.buildActivity(MapProvider.getMapActivityClass(), next).setup().get();
        TextView count = map.findViewById(R.id.count_label);
        try { waitUntil(() -> count.getText().toString().endsWith("homes")); } finally { System.out.println("LABEL " + count.getText()); }
        return map;
    }

    @Test
    public void startShowsTheServersListingsForTheDefaultRegion() throws Exception {
        MapActivity map = start();
        TextView count = map.findViewById(R.id.count_label);
        RecyclerView list = map.findViewById(R.id.propertyRecyclerView);
        System.out.println("COUNT " + count.getText() + " list " + list.getAdapter().getItemCount() + " markers " + MapsHost.current().markers.size());
    }
}
