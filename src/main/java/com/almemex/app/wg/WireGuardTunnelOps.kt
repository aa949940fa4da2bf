package com.almemex.app.wg

import android.content.Context
import com.wireguard.config.Config

/**
 * Lets callers inject a substitute for TunnelController through default parameters.
 */
interface WireGuardTunnelOps {
    @Throws(Exception::class)
    fun connect(context: Context, config: Config)

    @Throws(Exception::class)
    fun switchConfig(context: Context, config: Config)
    fun disconnect(context: Context)
    fun isUp(): Boolean
}
