/*
 * Sets a registration web fragment's network service by writing its field directly.
 */
package com.aldevex.fragments;

import com.aldevex.db.network.NetworkService;

public final class RegistrationWebFragmentInjector {
    public static void injectNetworkService(RegistrationWebFragment target, NetworkService service) {
        target.networkService = service;
    }
}
