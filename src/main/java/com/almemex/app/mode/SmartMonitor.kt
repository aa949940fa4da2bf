/*
 * Watches networks with internet capability through ConnectivityManager and, on each network gain
 * or loss, decides whether to ask VpnManager to reconnect. start registers the callback once and
 * stop unregisters it, guarded by the running flag. evaluate reads AppPrefs on every call and
 * bails out in manual mode, when the tunnel is already up, or when VPN consent is missing. It then
 * hands the network inspection and the reconnect to an IO coroutine. forceConnect, set from
 * outside, bypasses both the smart-mode requirement and the per-network rules.
 */
package com.almemex.app.mode

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo

import com.almemex.app.storage.AppPrefs
import com.almemex.app.wg.TunnelController
import com.almemex.app.wg.VpnConsent
import com.almemex.app.wg.VpnManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Smart-mode brain:
 *  - Auto-brings tunnel UP on untrusted (or unknown) Wi-Fi.
 *  - Auto-brings tunnel UP on mobile if `autoConnectMobile` is on.
 *
 * Driven by ConnectivityManager callbacks.
 */
class SmartMonitor(private val context: Context) : ConnectivityManager.NetworkCallback() {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * SupervisorJob keeps one failed reconnect coroutine from cancelling the others launched on
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var running = false

    /** When set, reconnect on any network change (outside manual mode), ignoring trusted SSIDs and auto-* toggles. */
    @Volatile private var forceConnect: Boolean = false

    fun setForceConnect(value: Boolean) { forceConnect = value }

    fun start() {
        // Repeated start calls do nothing while running is true, and an exception from
        // registerNetworkCallback is swallowed by runCatching.
        if (running) return
        running = true
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            cm.registerNetworkCallback(req, this)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        runCatching { cm.unregisterNetworkCallback(this) }
    }

    override fun onAvailable(network: Network) { evaluate() }
    override fun onLost(network: Network) { evaluate() }

    fun evaluate() {
        val prefs = AppPrefs(context.applicationContext)
        if (prefs.mode() == "manual") return
        if (!forceConnect && prefs.mode() != "smart") return
        if (TunnelController.isUp) return
        // When VPN permission is blocked or consent is not granted, the desired-up state is
        // cleared and no reconnect is launched.
        if (VpnManager.vpnPermissionBlocked || !VpnConsent.isGranted(context.applicationContext)) {
            TunnelController.clearDesiredUp()
            return
        }

        scope.launch {
            if (forceConnect || shouldAutoConnect(prefs)) {
                VpnManager.reconnect(context.applicationContext)
            }
        }
    }

    private fun shouldAutoConnect(prefs: AppPrefs): Boolean {
        val active = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        val onWifi = active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val onMobile = active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Wi-Fi is checked before cellular, so a network reporting both transports follows the
        // Wi-Fi rules.
        return when {
            onWifi -> {
                val ssid = currentSsid(active)
                // A null SSID counts as untrusted, so Wi-Fi whose name cannot be read still
                // triggers a reconnect.
                val trusted = ssid != null && prefs.trustedSsids().contains(ssid)
                !trusted   // untrusted Wi-Fi → engage tunnel
            }
            onMobile -> prefs.autoConnectMobile()
            else -> false
        }
    }

    @Suppress("DEPRECATION")
    private fun currentSsid(caps: NetworkCapabilities): String? {
        val info = caps.transportInfo as? WifiInfo ?: return null
        val ssid = runCatching { info.ssid }.getOrNull() ?: return null
        // Android wraps SSIDs in double quotes, so "\"Home\"" becomes "Home", while an empty name
        // or the "<unknown ssid>" placeholder yields null.
        val clean = ssid.trim('"')
        return if (clean.isEmpty() || clean == "<unknown ssid>") null else clean
    }
}
