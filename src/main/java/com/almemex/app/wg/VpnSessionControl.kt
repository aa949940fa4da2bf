/*
 * Groups tunnel teardown and status checks across both backends. Each backend is a parameter with
 * a default, so callers can pass substitutes.
 */
package com.almemex.app.wg

import android.content.Context

/** Disconnects and queries both the WireGuard and the AWG tunnel backends. */
object VpnSessionControl {
    fun disconnectAll(
        context: Context,
        wgOps: WireGuardTunnelOps = defaultWireGuardTunnelOps(),
        awgBackend: AwgTunnelBackend = defaultAwgTunnelBackend(),
    ) {
        // AWG errors are swallowed so the WireGuard disconnect always runs. A WireGuard failure
        // still propagates.
        runCatching { awgBackend.disconnect(context) }
        wgOps.disconnect(context)
    }

    fun isAnyUp(
        wgOps: WireGuardTunnelOps = defaultWireGuardTunnelOps(),
        awgBackend: AwgTunnelBackend = defaultAwgTunnelBackend(),
    ): Boolean = wgOps.isUp() || awgBackend.isUp()
}
