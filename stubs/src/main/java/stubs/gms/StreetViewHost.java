// Stand-in for the Google Play services street view host: a plain panorama with no imagery anywhere.
package stubs.gms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.zzbj;
import com.google.android.gms.maps.internal.zzbp;

/** A panorama fragment's host: a blank view; asked for a position, it reports that no panorama is there. */
final class StreetViewHost {
    private StreetViewHost() {
    }

    static IStreetViewPanoramaFragmentDelegate fragment(Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        View view = new View(context);
        zzbj[] listener = new zzbj[1];
        IStreetViewPanoramaDelegate panorama = MapsHost.proxy(IStreetViewPanoramaDelegate.class, (p, m, a) -> {
            // Each setPosition call here reports null to the change listener at once, which the
            // real panorama reports only where no panorama is found, so this stub never shows
            // imagery.
            if (m.getName().equals("setOnStreetViewPanoramaChangeListener")) listener[0] = (zzbj) a[0];
            else if (m.getName().startsWith("setPosition") && listener[0] != null) listener[0].onStreetViewPanoramaChange(null);
            else return MapsHost.dflt(p, m, a);
            return null;
        });
        return MapsHost.proxy(IStreetViewPanoramaFragmentDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "onCreateView": return ObjectWrapper.wrap(view);
                case "getStreetViewPanorama": return panorama;
                case "isReady": return true;
                case "getStreetViewPanoramaAsync":
                    main.post(() -> { try { ((zzbp) a[0]).zza(panorama); } catch (Exception e) { throw new IllegalStateException(e); } });
                    return null;
            }
            return MapsHost.dflt(p, m, a);
        });
    }
}
