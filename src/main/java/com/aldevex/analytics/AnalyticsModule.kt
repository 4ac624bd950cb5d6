/*
 * Creates the analytics clients: a Firebase instance, a Segment client whose key depends on the
 * build environment, and the HsAnalytics wrapper that takes both. Either client may be null when
 * it can't be created, and that null is passed through to HsAnalytics.
 */
package com.aldevex.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.aldevex.BaseApplication
import com.segment.analytics.Analytics
import timber.log.Timber

class AnalyticsModule {
    fun createFirebaseAnalytics(application: BaseApplication): FirebaseAnalytics? {
        return try {
            // Any exception is logged and turned into null, so callers must handle a missing
            // Firebase client.
            FirebaseAnalytics.getInstance(application)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    fun createHsAnalytics(
        firebaseAnalytics: FirebaseAnalytics?,
        segmentAnalytics: com.segment.analytics.Analytics?
    ): com.aldevex.analytics.HsAnalytics {
        return com.aldevex.analytics.HsAnalytics(
            firebaseAnalytics,
            segmentAnalytics
        )
    }

    fun createSegmentAnalytics(application: BaseApplication): com.segment.analytics.Analytics? {
        val segmentKey = application.getString(
            if (BaseApplication.isProduction())
                com.aldevex.ResourceIds2.segmentProdKey
            else com.aldevex.ResourceIds2.segmentDevKey
        )
        // With an empty key, Segment is never built or set up, and the method returns null.
        if (segmentKey.isNotEmpty()) {
            val analytics = Analytics.Builder(application, segmentKey).trackApplicationLifecycleEvents().build()
            com.aldevex.analytics.HsAnalytics.setUpSegment(
                analytics,
                application
            )
            return analytics
        }
        Timber.d("Segment analytics not set-up: Key: $segmentKey")
        return null
    }
}
