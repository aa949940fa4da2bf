package com.almemex.app.api

import android.content.Context
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.SessionManager
import com.almemex.app.wg.VpnManager

object Api {
    /**
     * The lambda defers reading the base URL instead of fixing it here.
     */
    fun client(context: Context): ApiClient =
        ApiClient({ AppPrefs(context).baseUrl() }, SessionManager)

    /** Reconnects a running tunnel, so that it follows the server's view of this device. */
    fun launchTunnelSync(context: Context) {
        if (VpnManager.isTunnelUp()) VpnManager.reconnect(context)
    }
}
