/*
 * Publishes, as a StateFlow, whether the default network currently has validated internet access.
 * The flow is seeded by an immediate check; afterwards every callback except onUnavailable
 * re-queries the active network and its capabilities instead of trusting the callback arguments,
 * and logs the event name with the result.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context,
    private val log: AppLogger,
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded before the callback is registered, so collectors always have a value even if no
     * callback ever fires.
     */
    private val _isOnline = MutableStateFlow(checkOnline())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                publish("online")
            }

            // Rechecks rather than assuming offline, because another network may already be the
            // active one.
            override fun onLost(network: Network) {
                publish("offline_or_changed")
            }

            override fun onUnavailable() {
                log.network("offline", "no default network")
                // Sets false directly without a recheck, since there is no default network to
                // query.
                _isOnline.value = false
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                publish("capabilities_changed")
            }
        }

    /**
     * Runs after the property initializers above, so callback and _isOnline already exist; the
     * publish covers any change between the seed check and registration.
     */
    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
        publish("monitor_init")
    }

    private fun publish(event: String) {
        val online = checkOnline()
        log.network(event, "isOnline=$online")
        _isOnline.value = online
    }

    private fun checkOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required, so a network that offers internet but has not passed
        // validation, such as a captive portal, counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
