/*
 * Tracks whether any cellular or Wi-Fi network is up while the LiveData is observed. Callbacks
 * registered in onActive add and remove networks in a shared set and post a ConnectionStatus, and
 * onInactive unregisters them and clears the set. With a null context nothing registers and no
 * value is posted.
 */
package com.aldevex.livedata

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

class ConnectionStatusLD(val context: Context?) : LiveData<ConnectionStatusLD.ConnectionStatus>() {

    private val networkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()

    private val connectivityManager by lazy {
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * Locked on itself because the callbacks run off the main thread, which is also why they use
     * postValue.
     */
    private val availableNetworks = mutableSetOf<Network>()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            synchronized(availableNetworks) { availableNetworks.add(network) }
            postValue(ConnectionStatus(true))
        }
        override fun onLost(network: Network) {
            super.onLost(network)
            // Losing one network keeps the status connected while another remains: with Wi-Fi and
            // cellular up, losing Wi-Fi leaves cellular in the set, so true is posted.
            val connected = synchronized(availableNetworks) {
                availableNetworks.remove(network)
                availableNetworks.isNotEmpty()
            }
            postValue(ConnectionStatus(connected))
        }
    }

    override fun onActive() {
        super.onActive()
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        // Cleared so networks from this registration don't count after the next onActive.
        synchronized(availableNetworks) { availableNetworks.clear() }
    }

    data class ConnectionStatus(val connected: Boolean)
}
