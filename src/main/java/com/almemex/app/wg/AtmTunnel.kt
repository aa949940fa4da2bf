/*
 * Caches the state the WireGuard backend last reported for this tunnel and passes each change to
 * the registered callbacks, on the thread that calls onStateChange, after the cached state is
 * updated.
 */
package com.almemex.app.wg

import com.wireguard.android.backend.Tunnel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Small [Tunnel] implementation that records the backend's state callbacks and forwards them
 * to registered listeners.
 */
class AtmTunnel : Tunnel {
    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN
        private set
    private val listeners = CopyOnWriteArrayList<(Tunnel.State) -> Unit>()

    fun addListener(listener: (Tunnel.State) -> Unit) {
        // addIfAbsent compares by equality, so adding the same lambda instance twice still calls
        // it once per change.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: (Tunnel.State) -> Unit) {
        listeners.remove(listener)
    }

    override fun getName(): String = TUNNEL_NAME

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
        listeners.forEach { it(newState) }
    }

    companion object {
        const val TUNNEL_NAME = "almemex"
    }
}
