/*
 * Sets a ResetPasswordWebFragment's networkService field directly, supplying its dependency from
 * outside the fragment.
 */
package com.aldevex.fragments;

import com.aldevex.db.network.NetworkService;

public final class ResetPasswordFragmentInjector {
	public static void injectNetworkService(
			ResetPasswordWebFragment resetPasswordWebFragment, NetworkService networkService) {
		resetPasswordWebFragment.networkService = networkService;
	}
}
