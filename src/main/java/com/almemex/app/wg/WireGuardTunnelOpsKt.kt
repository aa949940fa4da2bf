@file:JvmName("WireGuardTunnelOpsKt")

package com.almemex.app.wg

import android.content.Context
import com.wireguard.config.Config

/**
 * Returns a new stateless adapter on each call. Every method delegates to TunnelController, so all
 * instances share its state.
 */
fun defaultWireGuardTunnelOps(): WireGuardTunnelOps =
    object : WireGuardTunnelOps {
        override fun connect(context: Context, config: Config) = TunnelController.connect(context, config)

        override fun switchConfig(context: Context, config: Config) =
            TunnelController.switchConfig(context, config)

        override fun disconnect(context: Context) = TunnelController.disconnect(context)

        override fun isUp(): Boolean = TunnelController.isUp
    }
