package com.almemex.app.mode

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.almemex.app.Notifications
import com.almemex.app.R
import com.almemex.app.storage.AppPrefs
import com.almemex.app.wg.TunnelController
import com.almemex.app.wg.VpnConsent
import com.almemex.app.wg.VpnManager
import com.wireguard.android.backend.Tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service holding the tunnel warm in "always" mode.
 *
 * Strategy:
 *  - On start: promote to foreground, bring tunnel up if not already up.
 *  - Listen for tunnel DOWN events. When in "always" mode, re-engage after a short delay (1s).
 *  - A SmartMonitor with forced connect also reconnects on network transitions (wifi↔mobile).
 *  - Returns START_STICKY so the system restarts the service.
 */
class WatchdogService : Service() {

    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var monitor: SmartMonitor? = null
    private var tunnelListener: ((Tunnel.State) -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        // The service is promoted to foreground first, before any tunnel work starts.
        Notifications.startForeground(
            this, NOTIFICATION_ID, getString(R.string.notif_watchdog_active))
        val prefs = AppPrefs(this)

        monitor = SmartMonitor(this).apply {
            setForceConnect(true)    // always-on: reconnect on any network change, ignoring trusted SSIDs and auto-* toggles
            start()
        }

        // Mode is read on each DOWN event, so leaving "always" mode stops the re-engage without
        // removing the listener.
        val listener: (Tunnel.State) -> Unit = { state ->
            if (state == Tunnel.State.DOWN &&
                prefs.mode() == "always") {
                serviceScope.launch {
                    // After the 1 s pause, isUp is checked again, so a tunnel already brought back
                    // by SmartMonitor is not reconnected twice.
                    delay(1_000L)
                    if (!TunnelController.isUp) {
                        if (!VpnManager.vpnPermissionBlocked && VpnConsent.isGranted(applicationContext)) {
                            VpnManager.reconnect(applicationContext)
                        } else {
                            // Without VPN permission, the desired-up flag is dropped instead of
                            // retrying on every DOWN event.
                            TunnelController.clearDesiredUp()
                        }
                    }
                }
            }
        }
        // The same lambda instance is kept so onDestroy can remove exactly this listener.
        tunnelListener = listener
        TunnelController.tunnel.addListener(listener)

        // The first bring-up connects to the selected server. Later recoveries use reconnect.
        serviceScope.launch {
            if (TunnelController.isUp) return@launch
            if (!VpnManager.vpnPermissionBlocked && VpnConsent.isGranted(applicationContext)) {
                VpnManager.connect(applicationContext, prefs.selectedServerId())
            } else {
                TunnelController.clearDesiredUp()
            }
        }
    }

    override fun onDestroy() {
        tunnelListener?.let { TunnelController.tunnel.removeListener(it) }
        monitor?.stop()
        // A reconnect still waiting on its delay must not run after the service is gone.
        serviceScope.cancel()
        Notifications.stopForeground(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * All setup lives in onCreate, so a sticky restart re-runs it. Repeat start commands do
     * nothing extra.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    companion object {
        const val NOTIFICATION_ID = 1002

        fun start(context: Context) {
            // Failure to start the service, such as a platform refusal, is swallowed silently.
            runCatching {
                context.startService(
                    Intent(context, WatchdogService::class.java)
                )
            }
        }

        fun stop(context: Context) {
            runCatching {
                context.stopService(Intent(context, WatchdogService::class.java))
            }
        }
    }
}
