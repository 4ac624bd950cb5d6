/*
 * Checks that NetworkViewModel's connection status, observed from a BaseActivity subclass, follows
 * network loss and return as reported to the ConnectivityManager's callbacks. It also checks that
 * the callback is unregistered once the screen stops. Reports are fired on a separate thread, and
 * the main looper is then idled so values posted from that thread reach the observer.
 */
package com.aldevex.livedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.aldevex.activities.BaseActivity;
import com.aldevex.viewmodel.NetworkViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest {

    /**
     * Concrete subclass so Robolectric can build and drive an activity with BaseActivity's
     * behavior.
     */
    public static class Screen extends BaseActivity {
    }

    /** The system reports network changes on its own thread. */
    private static void report(ConnectivityManager manager, boolean available) throws InterruptedException {
        Network network = ShadowNetwork.newInstance(1);
        // Calls every registered callback on a new thread and joins it before idling, so anything
        // it posts to the main thread is already queued when idle runs.
        Thread thread = new Thread(() -> shadowOf(manager).getNetworkCallbacks().forEach(callback -> {
            if (available) callback.onAvailable(network);
            else callback.onLost(network);
        }));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goingOfflineAndOnlineChangesTheStatusObserved() throws Exception {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        NetworkViewModel model = new ViewModelProvider(screen).get(NetworkViewModel.class);
        List<Boolean> seen = new ArrayList<>();
        model.getConnectionStatus().observe(screen, status -> seen.add(status.getConnected()));
        ConnectivityManager manager = screen.getSystemService(ConnectivityManager.class);
        // Setting up the screen registers exactly one network callback.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());

        report(manager, false);
        report(manager, true);
        // Each report yields exactly one value, in order, and no value is observed before the
        // first report.
        assertEquals(List.of(false, true), seen);

        // no longer watched once the screen stops
        controller.pause().stop();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
