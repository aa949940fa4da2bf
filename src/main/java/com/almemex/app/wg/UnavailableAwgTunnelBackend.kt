/*
 * Acts as the AwgTunnelBackend when AmneziaWG cannot run. It reports itself unavailable and never
 * up, logs and throws UnsupportedOperationException on connect or switch, and treats disconnect as
 * a no-op. TransportBackendRouting.decide returns SKIP_REASON as its reject reason.
 */
package com.almemex.app.wg

import android.content.Context
import android.util.Log
import com.almemex.app.api.TransportProfile

/** Backend used when AmneziaWG is unavailable; connect and switch always fail. */
object UnavailableAwgTunnelBackend : AwgTunnelBackend {
    const val SKIP_REASON: String = "awg_backend_unavailable"
    private const val TAG = "AwgTunnelBackend"

    override val isAvailable: Boolean = false
    override fun isUp(): Boolean = false

    override fun connect(context: Context, profile: TransportProfile, configText: String) {
        Log.i(TAG, "skip profile=${profile.id} reason=$SKIP_REASON")
        throw UnsupportedOperationException(SKIP_REASON)
    }

    override fun disconnect(context: Context) = Unit

    override fun switchTo(context: Context, profile: TransportProfile, configText: String) {
        Log.i(TAG, "skip profile=${profile.id} reason=$SKIP_REASON")
        throw UnsupportedOperationException(SKIP_REASON)
    }
}
