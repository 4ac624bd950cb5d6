/*
 * Each long click posts an Info MapEvent marked as a long press to the event bus and consumes the
 * click by returning true.
 */
package com.aldevex.fragments

import android.view.View
import com.aldevex.events.EventBusManager

internal object InfoLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        EventBusManager.post(MraMapFragment.MapEvent(v, MraMapFragment.EventType.Info, true))
        return true
    }

}
