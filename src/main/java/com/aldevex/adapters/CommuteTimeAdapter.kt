/*
 * Binds the commute places that CommuteTimeManager gives to rows, each showing its name and
 * address plus, once known, a travel time. Times are cached per place id: a bind with no cached
 * text calls loadTimes, which stores a loading text at once and, when the fetch ends, the result,
 * then refreshes the row. The listener hears each add and removal with its index, and an add
 * request once the list is empty.
 */
package com.aldevex.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.R
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.commute.models.CommuteTime
import com.aldevex.listingdetails.events.WidgetActionEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The user's commute places, each with a remove button and, on a listing's screen (the activity's
 * "widgetAction"), the travel times from the listing as the server gives them. The places are
 * CommuteTimeManager's; those added on a temporary screen are not saved (CommuteTime.persistent).
 */
class CommuteTimeAdapter(
    private val activity: Activity,
    temporary: Boolean,
    private val listener: Listener,
    private val scope: LifecycleCoroutineScope
) : RecyclerView.Adapter<CommuteTimeAdapter.Holder>() {

    interface Listener {
        fun onAddRequested(index: Int)
        fun onItemChecked(index: Int, added: Boolean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.commute_item_name)!!
        val details: TextView = view.findViewById(R.id.commute_item_details)!!
        val remove: View = view.findViewById(R.id.commute_item_remove)!!
    }

    private val manager = CommuteTimeManager.getInstance()
    /**
     * The list manager.commuteTimes returns at construction; adds and removes here act on it.
     */
    private val items = manager.commuteTimes
    /**
     * Null when the activity was not opened with a widgetAction listing; then no travel times are
     * fetched.
     */
    private val listing = activity.intent.getParcelableExtra<WidgetActionEvent>("widgetAction")?.listing
    /**
     * Per place id, the loading text while a fetch runs and then its result; a present entry keeps
     * binds from starting a second fetch.
     */
    private val times = HashMap<UUID, String>()

    fun addCommuteTime(commuteTime: CommuteTime) {
        items.add(commuteTime)
        // The new place is last, so its index is size - 1: after two places, the third is inserted
        // and reported at 2.
        notifyItemInserted(items.size - 1)
        listener.onItemChecked(items.size - 1, true)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_commute_time, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val commute = items[position]
        holder.name.text = commute.name
        val time = times[commute.id]
        holder.details.text = if (time != null) "${commute.address}\n$time" else commute.address
        if (time == null && listing != null) {
            loadTimes(commute)
        }
        holder.remove.setOnClickListener {
            // Looked up at click time rather than taken from position, because earlier removals
            // shift the row; -1 means the place is already gone, so a second tap does nothing.
            val index = items.indexOf(commute)
            if (index >= 0) {
                items.removeAt(index)
                notifyItemRemoved(index)
                listener.onItemChecked(index, false)
                // Removing the last place asks the listener for a new one at index 0.
                if (items.isEmpty()) listener.onAddRequested(0)
            }
        }
    }

    private fun loadTimes(commute: CommuteTime) {
        val from = listing!!.coordinate
        // Stored before the launch so any bind during the fetch sees a non-null time and starts no
        // second fetch.
        times[commute.id] = activity.getString(R.string.commute_time_loading)
        scope.launch {
            // The fetch runs on the IO dispatcher; the result is written back on the lifecycle
            // scope's main thread, where binds also read times and items.
            val text = withContext(Dispatchers.IO) { manager.getTimes(activity, commute, from.latitude, from.longitude) }
            times[commute.id] = text
            // Found again because the place may have moved or been removed during the fetch; if it
            // is gone, no row is refreshed but the text stays cached.
            val index = items.indexOf(commute)
            if (index >= 0) notifyItemChanged(index)
        }
    }
}
