package com.almemex.app.wg

import android.content.Context
import com.almemex.app.api.TransportProfile

/**
 * Backend that runs an AmneziaWG tunnel for a [TransportProfile]; [isAvailable] tells whether
 * this build can run one.
 */
interface AwgTunnelBackend {
    /**
     * The native backend throws UnsupportedOperationException from connect and switchTo when this
     * is false.
     */
    val isAvailable: Boolean

    fun connect(context: Context, profile: TransportProfile, configText: String)

    fun switchTo(context: Context, profile: TransportProfile, configText: String)

    fun disconnect(context: Context)

    fun isUp(): Boolean
}
