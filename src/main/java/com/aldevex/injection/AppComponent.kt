package com.aldevex.injection

import com.aldevex.BaseApplication
import com.aldevex.db.network.NetworkService
import com.aldevex.livedata.ConnectionStatusLD
import com.aldevex.viewmodel.NetworkViewModel

/** What BaseApplication hands out: one NetworkService and one connection status for the app. */
class AppComponent(application: BaseApplication) {
    val networkService = NetworkService()
    val connectionStatus = ConnectionStatusLD(application)

    fun injectViewModel(viewModel: NetworkViewModel) {
        viewModel.networkService = networkService
        viewModel.connectionStatus = connectionStatus
    }
}
