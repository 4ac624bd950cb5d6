package com.aldevex.analytics

import android.app.Activity
import androidx.core.os.bundleOf
import com.aldevex.BaseApplication
import com.aldevex.search.HomeAnnotation
import com.google.firebase.analytics.FirebaseAnalytics
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits

/** The app's analytics: each event goes to Firebase and to Segment, either of which may be missing. */
class HsAnalytics(private val firebase: FirebaseAnalytics?, private val segment: Analytics?) {

    init {
        current = this
    }

    private fun log(name: String, properties: Properties) {
        firebase?.logEvent(name.replace(Regex("[^A-Za-z0-9_]"), "_"), bundleOf(*properties.toList().toTypedArray()))
        segment?.track(name, properties)
    }

    companion object {
        private var current: HsAnalytics? = null

        @JvmStatic
        fun setUpSegment(analytics: Analytics, application: BaseApplication) = Analytics.setSingletonInstance(analytics)

        /** An event by category and action, with a label, a goal name, more properties and the listing, each optional. */
        @JvmStatic
        @JvmOverloads
        fun trackEvent(
            category: String,
            action: String,
            label: String? = null,
            goal: String? = null,
            properties: Map<String, String?>? = null,
            listing: HomeAnnotation? = null
        ) {
            val params = Properties().putValue("action", action)
            label?.let { params.putValue("label", it) }
            goal?.let { params.putValue("goal", it) }
            properties?.forEach { (key, value) -> value?.let { params.putValue(key, it) } }
            listing?.let { params.putValue("listing_number", it.mlsNumber).putValue("listing_mls_id", it.mlsId) }
            current?.log(category, params)
        }

        @JvmStatic
        fun track(event: AnalyticsEvent) {
            current?.log(event.eventName, event.properties ?: Properties())
        }

        @JvmStatic
        fun trackScreen(activity: Activity?, screenName: String) {
            current?.firebase?.logEvent("screen_view", bundleOf("screen_name" to screenName, "screen_class" to activity?.javaClass?.simpleName))
            current?.segment?.screen(screenName)
        }

        /** Whether this is the agents' app, as a user property. */
        @JvmStatic
        fun refreshUserProperties() {
            current?.firebase?.setUserProperty("agent_app", BaseApplication.isAgentApp().toString())
        }

        /** The user's role as stored in the preferences ("role"). */
        @JvmStatic
        fun refreshRoleProperty() {
            val role = BaseApplication.preferences.getString("role", null)
            current?.firebase?.setUserProperty("role", role)
            current?.segment?.identify(Traits().putValue("role", role))
        }
    }
}
