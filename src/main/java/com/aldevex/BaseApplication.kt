package com.aldevex

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import com.aldevex.analytics.AnalyticsModule
import com.aldevex.config.AppConfig
import com.aldevex.events.EventBusManager
import com.aldevex.search.MapHost
import com.aldevex.injection.AppComponent
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import timber.log.Timber
import java.net.URL

/** The app: its settings, preferences and the app-wide lookups the screens use. */
open class BaseApplication : Application() {

    /** The app's font, applied to inflated text views; the config's "mraCustomFont" or the bundled one. */
    lateinit var calligraphyConfig: CalligraphyConfig
        private set

    /** Hands the view models and screens the app's shared services. */
    val appComponent by lazy { AppComponent() }

    override fun onCreate() {
        super.onCreate()
        app = this
        val config = AppConfig.getInstance()
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        EventBusManager.clearStickyEvents()
        with(AnalyticsModule()) { createHsAnalytics(createFirebaseAnalytics(app), createSegmentAnalytics(app)) }
        val font = config.getString("mraCustomFont").takeUnless { it.isNullOrEmpty() } ?: "Avenir-Roman.otf"
        calligraphyConfig = CalligraphyConfig.Builder().setDefaultFontPath("fonts/$font").build()
        ViewPump.init(ViewPump.builder().addInterceptor(CalligraphyInterceptor(calligraphyConfig)).build())
    }

    /** The last search the user ran, kept in the preferences; null before the first. */
    fun getLastCriteria(): FilterCriteria? = preferences.getString("lastCriteria", null)?.let { FilterCriteria.fromJson(it) }

    fun saveLastCriteria(criteria: FilterCriteria) {
        val stored = criteria.createCopy()
        stored.prepareToBeStored()
        preferences.edit().putString("lastCriteria", stored.toJson()).apply()
    }

    /** Makes the agent the app's branded agent (active) or keeps it only on record. */
    fun activateAgent(agentId: String, active: Boolean) {
        preferences.edit().putString("agentId", agentId).putBoolean("agentActive", active).apply()
    }

    companion object {
        private lateinit var app: BaseApplication
        private var baseUrlOverride: String? = null
        private var mapHost: MapHost? = null

        @JvmStatic fun getInstance(): BaseApplication = app
        @JvmStatic fun instance(): BaseApplication = app
        @JvmStatic fun getAppContext(): Context = app
        @JvmStatic fun getContext(): Context = app
        @JvmStatic fun getAppResources(): Resources = app.resources
        @JvmStatic fun getService(name: String): Any? = app.getSystemService(name)

        /** The downloaded listing database, one for the app. */
        @JvmStatic fun getMapHost(): MapHost = mapHost ?: MapHost(app).also { mapHost = it }

        @JvmStatic val preferences: SharedPreferences
            get() = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        @JvmStatic fun getPrefs() = preferences
        @JvmStatic fun getAppPreferences() = preferences

        @JvmStatic fun isTablet() = app.resources.configuration.smallestScreenWidthDp >= 600
        @JvmStatic fun isLargeScreen() = isTablet()
        @JvmStatic fun isPhone() = !isTablet()

        /** The app's server: the config's "mraBaseUrl", unless overridden (tests, a local server). */
        @JvmStatic fun getBaseUrl(): String = baseUrlOverride ?: AppConfig.getInstance().getString("mraBaseUrl")
        @JvmStatic fun getHostDomain(): String = URL(getBaseUrl()).host
        @JvmStatic fun setBaseUrlOverride(url: String?) { baseUrlOverride = url }
        @JvmStatic fun baseUrlOverride() = baseUrlOverride
        @JvmStatic fun isBaseUrlOverrideEnabled() = baseUrlOverride != null
        @JvmStatic fun isUrlRewriteEnabled() = isBaseUrlOverrideEnabled()

        @JvmStatic fun isProduction() = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
        @JvmStatic fun isAgentApp() = AppConfig.getInstance().getBoolean("mraIsAgentApp")
        @JvmStatic fun isDrawToolAlwaysEnabled() = AppConfig.getInstance().getBoolean("mraDrawToolAlwaysEnabled")

        @JvmStatic fun getPackageInfo(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
        @JvmStatic fun getVersionName(): String? = getPackageInfo().versionName

        /** A class of the app by its name under the app's package, e.g. "activities.HsMapActivity". */
        @JvmStatic
        @Throws(ClassNotFoundException::class)
        fun classForName(name: String): Class<*> = Class.forName("com.aldevex.$name")
    }
}
