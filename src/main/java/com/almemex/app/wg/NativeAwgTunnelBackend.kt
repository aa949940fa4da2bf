package com.almemex.app.wg

import android.content.Context
import android.content.Intent
import android.os.ParcelFileDescriptor
import android.util.Log
import com.almemex.app.api.TransportProfile

/**
 * AmneziaWG userspace tunnel via the native library (libamneziawg.so).
 * Lifecycle: establish the TUN via AwgVpnService → nativeCreate → bring up → protect bind
 * sockets; switchTo swaps the config on the running handle.
 */
object NativeAwgTunnelBackend : AwgTunnelBackend {
    private const val TAG = "NativeAwgTunnelBackend"
    private const val LIB_NAME = "amneziawg"

    @Volatile
    private var handle: Long = 0L

    @Volatile
    private var tunnelFd: ParcelFileDescriptor? = null

    @Volatile
    private var up: Boolean = false

    /**
     * Loaded once, when the object is initialised; a missing or denied library leaves isAvailable
     * false instead of crashing.
     */
    @Volatile
    private var nativeLoaded: Boolean = loadNative()

    fun isNativeLibraryLoaded(): Boolean = nativeLoaded

    private fun loadNative(): Boolean {
        return try {
            System.loadLibrary(LIB_NAME)
            Log.i(TAG, "native library '$LIB_NAME' loaded")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.i(TAG, "native library '$LIB_NAME' not present in this build: ${e.message}")
            false
        } catch (e: SecurityException) {
            Log.w(TAG, "native library '$LIB_NAME' load denied: ${e.message}")
            false
        }
    }

    override val isAvailable: Boolean get() = nativeLoaded

    override fun connect(context: Context, profile: TransportProfile, configText: String) {
        requireAvailable()
        // Refuse configs that lack the AmneziaWG obfuscation params.
        require(TransportBackendRouting.containsAwgObfuscation(configText)) {
            "awg_config_missing_obfuscation_params profile=${profile.id}"
        }
        // Reconnect safety: tear the prior tunnel + service down before arming a new one, so a
        // reconnect can't leave a stale handle or orphan foreground VPN service running.
        disconnect(context)
        val fd = AwgVpnService.establish(context, configText)
            ?: throw IllegalStateException("VpnService establish() returned null for profile=${profile.id}")
        val tunFd: Int = try {
            // If detaching fails, the wrapper still owns the fd, so it is closed before
            // rethrowing.
            fd.detachFd()
        } catch (e: Exception) {
            runCatching { fd.close() }
            throw e
        }
        val h: Long = try {
            nativeCreate(configText, tunFd)
        } catch (e: Exception) {
            // The wrapper was detached, so the raw fd is closed by adopting it into a new one.
            runCatching { ParcelFileDescriptor.adoptFd(tunFd).close() }
            throw e
        }
        if (h <= 0L) {
            // The TUN fd was not taken over by a handle — close it to avoid an fd leak.
            runCatching { ParcelFileDescriptor.adoptFd(tunFd).close() }
            throw IllegalStateException("nativeCreate failed ($h) for profile=${profile.id}")
        }
        // On bring-up failure the handle is destroyed. handle stays 0 and up stays false, as
        // disconnect left them.
        if (nativeBringUp(h) != 0) {
            runCatching { nativeDestroy(h) }
            throw IllegalStateException("nativeBringUp failed for profile=${profile.id}")
        }
        // Protect the bind sockets so their traffic bypasses the tunnel.
        protectBindSockets(h)
        // State is published only after every step succeeded; any earlier throw leaves this object
        // disconnected.
        handle = h
        tunnelFd = null
        up = true
        Log.i(TAG, "awg tunnel up profile=${profile.id}")
    }

    private fun protectBindSockets(handle: Long) {
        // A negative fd or a native error means no socket to protect. protectSocket logs false
        // once the service has stopped.
        runCatching { nativePeekSocketFd4(handle) }.getOrDefault(-1).let { fd4 ->
            if (fd4 >= 0) Log.i(TAG, "protect ipv4 fd=$fd4 ok=${AwgVpnService.protectSocket(fd4)}")
        }
        runCatching { nativePeekSocketFd6(handle) }.getOrDefault(-1).let { fd6 ->
            if (fd6 >= 0) Log.i(TAG, "protect ipv6 fd=$fd6 ok=${AwgVpnService.protectSocket(fd6)}")
        }
    }

    override fun switchTo(context: Context, profile: TransportProfile, configText: String) {
        requireAvailable()
        // Read once, so a concurrent disconnect zeroing handle can't change it between the check
        // and the native call.
        val h = handle
        if (h == 0L) {
            connect(context, profile, configText)
            return
        }
        if (nativeSwitchTo(h, configText) != 0) {
            throw IllegalStateException("nativeSwitchTo failed for profile=${profile.id}")
        }
    }

    override fun disconnect(context: Context) {
        val h = handle
        // Cleared before destroying, so isUp and switchTo stop using the handle at once. Repeated
        // calls skip nativeDestroy.
        handle = 0L
        up = false
        if (h != 0L) {
            runCatching { nativeDestroy(h) }
        }
        runCatching { tunnelFd?.close() }
        tunnelFd = null
        runCatching { context.stopService(Intent(context, AwgVpnService::class.java)) }
    }

    override fun isUp(): Boolean {
        val h = handle
        // A native error counts as down.
        return up && h != 0L && runCatching { nativeIsUp(h) }.getOrDefault(false)
    }

    private fun requireAvailable() {
        if (!isAvailable) throw UnsupportedOperationException("awg_backend_unavailable")
    }

    private external fun nativeCreate(configText: String, tunFd: Int): Long

    private external fun nativePeekSocketFd4(handle: Long): Int

    private external fun nativePeekSocketFd6(handle: Long): Int

    private external fun nativeBringUp(handle: Long): Int

    private external fun nativeSwitchTo(handle: Long, configText: String): Int

    private external fun nativeIsUp(handle: Long): Boolean

    private external fun nativeDestroy(handle: Long)
}

/** The native backend when its library is available, otherwise the unavailable stub. */
fun defaultAwgTunnelBackend(): AwgTunnelBackend =
    if (NativeAwgTunnelBackend.isAvailable) NativeAwgTunnelBackend else UnavailableAwgTunnelBackend
