/*
 * Brings up the Android VPN interface for the native AmneziaWG backend and lets that backend keep
 * its own sockets out of the tunnel. establish starts the service and polls until onCreate
 * publishes the instance. It then builds the TUN on the caller's thread from the config's Address
 * and DNS lines, routing all IPv4 and IPv6 traffic through it. protectSocket goes through the same
 * published instance, so it returns false before onCreate and after onDestroy.
 */
package com.almemex.app.wg

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.almemex.app.Notifications
import com.almemex.app.R
import java.util.concurrent.atomic.AtomicReference

/**
 * TUN shell for the native AmneziaWG userspace backend: builds the VPN interface from the
 * config's Address/DNS lines and protects the backend's sockets.
 */
class AwgVpnService : VpnService() {
    override fun onCreate() {
        super.onCreate()
        Notifications.startForeground(this, NOTIFICATION_ID, getString(R.string.notif_vpn_active))
        // Publishing the instance is what ends waitForInstance, and it happens after
        // startForeground, so establish only ever gets a service that is already in the
        // foreground.
        instance.set(this)
    }

    override fun onDestroy() {
        // compareAndSet clears the slot only while it still holds this service, so a newer
        // instance that has already replaced it stays published.
        instance.compareAndSet(this, null)
        Notifications.stopForeground(this)
        super.onDestroy()
    }

    /** Re-enters the foreground on every start; sticky so the system restarts the service. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.startForeground(this, NOTIFICATION_ID, getString(R.string.notif_vpn_active))
        return START_STICKY
    }

    private fun buildTunnel(configText: String): ParcelFileDescriptor? {
        var sawAddress = false
        var sawDns = false
        val builder = Builder()
            .setSession("ATM AWG")
            .setMtu(1420)
        for (raw in configText.lines()) {
            val ln = raw.trim()
            val eq = ln.indexOf('=')
            if (eq < 0) continue
            val key = ln.substring(0, eq).trim().lowercase()
            val value = ln.substring(eq + 1).trim()
            when (key) {
                "address" -> {
                    for (addr in value.split(",")) {
                        val parts = addr.trim().split("/")
                        val ip = parts[0]
                        val prefix = parts.getOrNull(1)?.toIntOrNull() ?: 32
                        builder.addAddress(ip, prefix)
                        sawAddress = true
                    }
                }
                "dns" -> {
                    for (dns in value.split(",")) {
                        builder.addDnsServer(dns.trim())
                        sawDns = true
                    }
                }
            }
        }
        // An Address and a DNS entry are both required; without either, no interface is created
        // and establish returns null.
        if (!sawAddress || !sawDns) {
            Log.e(TAG, "config missing Address/DNS — refusing to establish (leak prevention)")
            return null
        }
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)
        builder.setBlocking(true)
        // Follow the system default network.
        builder.setUnderlyingNetworks(null)
        return builder.establish()
    }

    companion object {
        private const val TAG = "AwgVpnService"
        private const val NOTIFICATION_ID = 1002
        private val instance = AtomicReference<AwgVpnService?>(null)

        /** Protects [fd] from the VPN; false when the service is not running. */
        fun protectSocket(fd: Int): Boolean {
            val svc = instance.get() ?: return false
            return svc.protect(fd)
        }

        /** Starts the service, waits for it and builds the TUN; returns null on failure. */
        fun establish(context: Context, configText: String): ParcelFileDescriptor? {
            val intent = Intent(context, AwgVpnService::class.java)
            context.startForegroundService(intent)
            val svc = waitForInstance() ?: return null
            return svc.buildTunnel(configText)
        }

        private fun waitForInstance(): AwgVpnService? {
            // Polls every 50 ms for up to 8 seconds and blocks the calling thread; on the main
            // thread it would always time out, because onCreate runs on that same thread.
            val deadline = System.currentTimeMillis() + 8_000
            while (System.currentTimeMillis() < deadline) {
                instance.get()?.let { return it }
                Thread.sleep(50)
            }
            Log.w(TAG, "service did not become ready")
            return null
        }
    }
}
