/*
 * Turns changes on the device's default network into sync wake signals: the callback calls
 * AccountSyncWakeSignals.signal() only when the network goes from unvalidated or lost to
 * validated, and the Closeable that start returns unregisters the callback.
 */
package com.welvinix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.Closeable

internal object AccountConnectivityWatch {
    fun start(context: Context): Closeable {
        // Without a ConnectivityManager nothing is registered, and closing the result does
        // nothing.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return Closeable {}
        val callback = object : ConnectivityManager.NetworkCallback() {
            private var reachable = false

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                val currentlyReachable = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                )
                if (currentlyReachable && !reachable) {
                    AccountSyncWakeSignals.signal()
                }
                reachable = currentlyReachable
            }

            override fun onLost(network: Network) {
                // Resetting here lets the next validated network send a signal again.
                reachable = false
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        return Closeable { manager.unregisterNetworkCallback(callback) }
    }
}
