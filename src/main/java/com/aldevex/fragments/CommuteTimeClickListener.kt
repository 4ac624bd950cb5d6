/*
 * Each click posts a commute-time MapEvent with the clicked view to the app event bus.
 */
package com.aldevex.fragments

import android.view.View
import com.aldevex.events.EventBusManager

internal object CommuteTimeClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        EventBusManager.post(MraMapFragment.MapEvent(v, MraMapFragment.EventType.CommuteTime))
    }

}
