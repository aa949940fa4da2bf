package com.almemex.app.wg

import android.content.Context
import android.content.Intent
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * Runs the single app-wide tunnel through GoBackend.
 */
object TunnelController {
    @Volatile
    private var backend: GoBackend? = null

    /** Last requested tunnel intent. */
    @Volatile
    var desiredUp: Boolean = false
        private set

    /** The WireGuard tunnel object. */
    val tunnel = AtmTunnel()

    @Synchronized
    private fun backend(context: Context): GoBackend {
        val existing = backend
        if (existing != null) return existing
        return GoBackend(context.applicationContext).also { backend = it }
    }

    /** Bring the tunnel up. Requires VPN permission already granted. Throws on failure. */
    fun connect(context: Context, config: Config) {
        if (!VpnConsent.isGranted(context)) {
            desiredUp = false
            throw SecurityException("VPN permission required")
        }
        // Set before the attempt and reset on any failure, so a failed connect never leaves
        // desiredUp true.
        desiredUp = true
        try {
            // Any failure to start the service is swallowed here; setState still runs.
            ensureVpnService(context)
            backend(context).setState(tunnel, Tunnel.State.UP, config)
        } catch (e: Exception) {
            desiredUp = false
            throw e
        }
    }

    /** Bring the tunnel down. Safe to call if already down. */
    fun disconnect(context: Context) {
        desiredUp = false
        // If no backend was ever created, nothing is taken down and the service is not stopped.
        val b = backend ?: return
        runCatching { b.setState(tunnel, Tunnel.State.DOWN, null) }
        runCatching {
            context.applicationContext.stopService(
                Intent(context, AlmeMexService::class.java),
            )
        }
    }

    /** Switch to another config by taking the tunnel DOWN and bringing it UP again. */
    fun switchConfig(context: Context, config: Config) {
        if (!VpnConsent.isGranted(context)) {
            desiredUp = false
            throw SecurityException("VPN permission required")
        }
        desiredUp = true
        val b = backend(context)
        try {
            // If UP fails after DOWN succeeds, the tunnel stays down and desiredUp becomes false.
            b.setState(tunnel, Tunnel.State.DOWN, null)
            b.setState(tunnel, Tunnel.State.UP, config)
        } catch (e: Exception) {
            desiredUp = false
            throw e
        }
    }

    fun clearDesiredUp() {
        // A tunnel that is still up keeps its desiredUp flag.
        if (tunnel.state != Tunnel.State.UP) desiredUp = false
    }

    fun ensureVpnService(context: Context) {
        runCatching {
            context.startService(
                Intent(context, AlmeMexService::class.java),
            )
        }
    }

    val isUp: Boolean
        get() = tunnel.state == Tunnel.State.UP

    fun state(): Tunnel.State = tunnel.state
}
