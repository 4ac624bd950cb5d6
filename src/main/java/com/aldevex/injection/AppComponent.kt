package com.aldevex.injection

import com.aldevex.BaseApplication
import com.aldevex.activities.MapActivity
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.db.network.NetworkService
import com.aldevex.fragments.RegistrationWebFragment
import com.aldevex.fragments.RegistrationWebFragmentInjector
import com.aldevex.fragments.ResetPasswordFragmentInjector
import com.aldevex.fragments.ResetPasswordWebFragment
import com.aldevex.livedata.ConnectionStatusLD
import com.aldevex.viewmodel.NetworkViewModel

/** The app's shared services, set into the view models and screens that ask for them. */
class AppComponent : Injector {
    private val networkService = NetworkService()
    private val connectionStatus by lazy { ConnectionStatusLD(BaseApplication.getInstance()) }

    override fun inject(viewModel: NetworkViewModel) {
        viewModel.networkService = networkService
        viewModel.connectionStatus = connectionStatus
    }

    override fun inject(fragment: RegistrationWebFragment) = RegistrationWebFragmentInjector.injectNetworkService(fragment, networkService)

    override fun inject(fragment: ResetPasswordWebFragment) = ResetPasswordFragmentInjector.injectNetworkService(fragment, networkService)

    // The application, the map screen and the commute manager take nothing from here yet.
    override fun inject(application: BaseApplication) {}

    override fun inject(mapActivity: MapActivity) {}

    override fun inject(commuteTimeManager: CommuteTimeManager) {}
}
