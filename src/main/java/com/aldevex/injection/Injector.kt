/*
 * Declares one inject overload for each of six receiving types; an implementation is handed the
 * instance to fill, and Kotlin picks the overload by the argument's static type.
 */
package com.aldevex.injection

import com.aldevex.BaseApplication
import com.aldevex.activities.MapActivity
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.fragments.RegistrationWebFragment
import com.aldevex.fragments.ResetPasswordWebFragment
import com.aldevex.viewmodel.NetworkViewModel

interface Injector {
    fun inject(application: BaseApplication)
    fun inject(viewModel: NetworkViewModel)
    fun inject(mapActivity: MapActivity)
    fun inject(registrationFragment: RegistrationWebFragment)
    fun inject(resetPasswordFragment: ResetPasswordWebFragment)
    fun inject(commuteTimeManager: CommuteTimeManager)
}
