/*
 * Puts WireGuard tunnel actions behind an interface. The default forwards every call to
 * TunnelController, and callers such as VpnSessionControl can pass a substitute instead.
 */
package com.almemex.app.wg

import android.content.Context
import com.wireguard.config.Config

interface WireGuardTunnelOps {
    @Throws(Exception::class)
    fun connect(context: Context, config: Config)

    @Throws(Exception::class)
    fun switchConfig(context: Context, config: Config)
    fun disconnect(context: Context)
    fun isUp(): Boolean
}

/**
 * Each call returns a new adapter with no state of its own. All state stays in TunnelController.
 */
fun defaultWireGuardTunnelOps(): WireGuardTunnelOps =
    object : WireGuardTunnelOps {
        override fun connect(context: Context, config: Config) = TunnelController.connect(context, config)

        override fun switchConfig(context: Context, config: Config) =
            TunnelController.switchConfig(context, config)

        override fun disconnect(context: Context) = TunnelController.disconnect(context)

        override fun isUp(): Boolean = TunnelController.isUp
    }
