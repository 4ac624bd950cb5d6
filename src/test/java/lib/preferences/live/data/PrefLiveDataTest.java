/*
 * Checks that a PrefLiveData made by intLiveData writes setValue through to the preferences and
 * reports both its own changes and edits made directly to them.
 */
package lib.preferences.live.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefLiveDataTest {

    @Test
    public void storedValueIsObservedFromTheStartAndOnEachChange() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        PrefLiveData<Integer> count = PrefLiveDataExtensionsKt.intLiveData(prefs, "count", 0);
        List<Integer> seen = new ArrayList<>();
        // Observing delivers the stored value at once, the default 0 here.
        count.observeForever(seen::add);

        count.setValue(3);

        assertEquals(3, prefs.getInt("count", 0));
        assertEquals(Integer.valueOf(3), count.getValue());
        // a change written to the preferences elsewhere reaches the observer too
        prefs.edit().putInt("count", 5).apply();
        // The write of 3 is seen once, not a second time when it reaches the preferences.
        assertEquals(List.of(0, 3, 5), seen);
    }
}
