/*
 * Each click posts an Info MapEvent for the clicked view to the event bus and records a map-legend
 * analytics event.
 */
package com.aldevex.fragments

import android.view.View
import com.aldevex.analytics.HsAnalytics
import com.aldevex.events.EventBusManager

internal object InfoClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        EventBusManager.post(MraMapFragment.MapEvent(v, MraMapFragment.EventType.Info))
        HsAnalytics.trackEvent("map", "open map legend")
    }
}
