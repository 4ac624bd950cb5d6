package com.aldevex.viewmodel

import android.app.Application
import com.aldevex.BaseApplication
import com.aldevex.db.network.NetworkService
import com.aldevex.livedata.ConnectionStatusLD

open class NetworkViewModel(application: Application) : BaseModel(application) {

    /**
     * NetworkService manages network requests.
     */
    lateinit var networkService: NetworkService

    /**
     * ConnectionStatusLD exposes real-time connection status.
     */
    lateinit var connectionStatus: ConnectionStatusLD

    /**
     * If the application is not a BaseApplication, or has no component, injection is skipped and
     * the lateinit properties stay unset; reading them then throws.
     */
    init {

        // Inject dependencies through the application's component.
        val app = application.applicationContext as? BaseApplication
        app?.appComponent?.inject(this)
    }
}
