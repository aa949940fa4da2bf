package com.almemex.app.wg

import com.almemex.app.Notifications
import com.almemex.app.R
import com.wireguard.android.backend.GoBackend

/**
 * App-owned VPN service shell for the WireGuard (userspace/Go) tunnel; GoBackend owns the
 * fd and VpnService.Builder. Runs in the foreground while it exists.
 */
class AlmeMexService : GoBackend.VpnService() {
    override fun onCreate() {
        super.onCreate()
        // Go foreground as soon as the service is created.
        Notifications.startForeground(this, NOTIFICATION_ID, getString(R.string.notif_vpn_active))
    }

    override fun onDestroy() {
        // Leaves the foreground before the superclass tears the service down, the reverse of
        // onCreate's order.
        Notifications.stopForeground(this)
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 1001
    }
}
