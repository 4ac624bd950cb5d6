package com.aldevex.injection

import com.aldevex.BaseApplication
import com.aldevex.activities.MapActivity
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.fragments.RegistrationWebFragment
import com.aldevex.fragments.ResetPasswordWebFragment
import com.aldevex.viewmodel.NetworkViewModel

/**
 * Each method takes an instance that already exists, one overload per concrete type, so a new
 * injectable class needs its own entry here.
 */
interface Injector {
    fun injectApplication(application: BaseApplication)
    fun injectViewModel(viewModel: NetworkViewModel)
    fun injectMapActivity(mapActivity: MapActivity)
    fun injectRegistrationFragment(registrationFragment: RegistrationWebFragment)
    fun injectResetPasswordFragment(resetPasswordFragment: ResetPasswordWebFragment)
    fun injectCommuteTimeManager(commuteTimeManager: CommuteTimeManager)
}
