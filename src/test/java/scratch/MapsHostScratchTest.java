package scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.gms.MapsHost;

@RunWith(RobolectricTestRunner.class)
public class MapsHostScratchTest {
    @Test public void works() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a));
        System.out.println("init " + MapsInitializer.initialize(a)); java.lang.reflect.Field f = com.google.android.gms.maps.internal.zzbz.class.getDeclaredField("zzcl"); f.setAccessible(true); System.out.println("zzcl " + f.get(null));
        MapView mv = new MapView(a);
        System.out.println("app " + a.getApplication().getClass()); mv.onCreate(null); System.out.println("host " + MapsHost.current() + " child " + mv.getChildCount());
        a.setContentView(mv, new FrameLayout.LayoutParams(-1,-1));
        final GoogleMap[] gm = new GoogleMap[1];
        mv.getMapAsync(m -> gm[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(gm[0]);
        final boolean[] clicked = {false};
        gm[0].setOnMarkerClickListener(mk -> { clicked[0] = true; return true; });
        final CameraPosition[] cam = {null};
        gm[0].setOnCameraChangeListener(c -> cam[0] = c);
        Marker m = gm[0].addMarker(new MarkerOptions().position(new LatLng(39.7, -104.9)).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888))));
        gm[0].moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(39.65,-105.05), new LatLng(39.8,-104.88)), 10));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("view " + mv.getWidth() + "x" + mv.getHeight() + " cam " + cam[0]);
        System.out.println("visible " + gm[0].getProjection().getVisibleRegion().latLngBounds);
        android.graphics.Point p = gm[0].getProjection().toScreenLocation(m.getPosition());
        System.out.println("pt " + p + " back " + gm[0].getProjection().fromScreenLocation(p));
        MapsHost.current().tap(p.x, p.y - 5);
        assertTrue(clicked[0]);
        assertEquals("m0", m.getId());
    }
}
