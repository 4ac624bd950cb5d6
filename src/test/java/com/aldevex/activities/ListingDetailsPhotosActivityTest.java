/*
 * Robolectric test of the listing photo screen: it fetches listing 1001 from a stub server, opens
 * the screen with it, taps the third photo in the grid and checks the viewer fragment, the counter
 * and the overlay. It then presses back and checks that the grid state returns.
 */
package com.aldevex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListingDetailsPhotosActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test; the app's base URL is pointed at it before any screen is
        // built.
        server = new StubServer().start(0);
        BaseApplication.setBaseUrlOverride(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPhotoOfTheGridOpensInTheViewerAndBackReturnsToTheGrid() throws Exception {
        HomeAnnotation annotation;
        // The annotation is read from the server, so its photo list is the one the grid shows.
        try (InputStream in = new URL(server.getBaseUrl() + "/listings/annotations?ids=1001").openStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            annotation = new HomeAnnotation(json.getJSONArray("listings").getJSONObject(0), null);
        }
        // as the details screen opens it from its photo count
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsPhotosActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        ListingDetailsPhotosActivity activity = Robolectric.buildActivity(ListingDetailsPhotosActivity.class, intent).setup().get();
        TextView counter = activity.findViewById(R.id.photoCounter);
        // While the grid is shown, the counter holds only the total.
        assertEquals("12", counter.getText().toString());

        RecyclerView grid = activity.findViewById(R.id.photoGrid);
        assertEquals(12, grid.getAdapter().getItemCount());
        // Adapter position 2 is the third photo; the viewer's counter is 1-based, hence "3/12".
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PhotoViewerFragment viewer = (PhotoViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.TAG);
        assertNotNull(viewer);
        assertEquals(2, viewer.getCurrentPosition());
        assertEquals("3/12", counter.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photoOverlay).getVisibility());
        // The viewer's close button stays hidden on this screen.
        assertTrue(viewer.getView().findViewById(R.id.closeImageButton).getVisibility() == View.GONE);

        activity.onBackPressed();
        // Advancing the looper clock by 400 ms lets delayed work posted by the back press run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Back on the grid, the counter shows only the total again.
        assertEquals("12", counter.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.photoOverlay).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.TAG));
    }
}
