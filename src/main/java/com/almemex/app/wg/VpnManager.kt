/*
 * Connects the device to a VPN node. connect works on a background coroutine: it checks VPN
 * consent, the device id and trial readiness, fetches a config for the requested node, reads the
 * stored private key, and runs the ordered transport profiles through ProfileLadderExecutor. The
 * vpnPermissionBlocked flag is shared by connect and reconnect, so a missing consent is reported
 * once and later automatic reconnects stay quiet. Every failure path clears the desired-up state
 * in TunnelController and sends a VpnError to errorListener.
 */
package com.almemex.app.wg

import android.content.Context
import android.os.SystemClock
import com.almemex.app.R
import com.almemex.app.api.Api
import com.almemex.app.api.ApiClient
import com.almemex.app.api.ApiException
import com.almemex.app.api.TransportProfile
import com.almemex.app.api.VpnConfigResult
import com.almemex.app.resilience.ProfileLadderExecutor
import com.almemex.app.session.TrialActivation
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.BootstrapResolver
import com.almemex.app.storage.SessionManager
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException

object VpnManager {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope or its other children.
     * Dispatchers.IO suits the blocking API calls made inside connect.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With respectBackoff, a call within 5 s of the last accepted attempt is dropped. For example,
     * attempts at 10,000 ms and 13,000 ms: the second is ignored, but one at 15,000 ms runs.
     */
    const val RECONNECT_INTERVAL_MS = 5_000L

    /** Placeholder for the client private key in server-provided configs. */
    const val CLIENT_PRIVATE_KEY_PLACEHOLDER = "__CLIENT_PRIVATE_KEY__"

    /**
     * elapsedRealtime of the last accepted connect call. Calls without backoff also update it, so
     * a manual connect restarts the throttle window.
     */
    @Volatile
    private var lastInProcessAttemptMs: Long = 0L

    /**
     * Set when consent is missing or a SecurityException occurs. It is cleared only after connect
     * sees that consent is granted, or by clearVpnPermissionBlock.
     */
    @Volatile
    var vpnPermissionBlocked: Boolean = false
        private set

    /** Clears the block set after VPN consent was revoked or declined. */
    fun clearVpnPermissionBlock() {
        vpnPermissionBlocked = false
    }

    /** Bookkeeping after the system dialog is denied. */
    fun markVpnPermissionDenied() {
        vpnPermissionBlocked = true
        TunnelController.clearDesiredUp()
    }

    /**
     * It can be invoked on an IO thread from connect or on the caller's thread from reconnect. A
     * listener that updates the UI must switch threads itself.
     */
    @Volatile
    var errorListener: ((VpnError) -> Unit)? = null

    /**
     * It returns at once and the work runs on scope. A null serverId accepts whatever node the
     * server assigns.
     */
    fun connect(context: Context, serverId: String?, respectBackoff: Boolean = false) {
        val app = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        if (respectBackoff && (now - lastInProcessAttemptMs) < RECONNECT_INTERVAL_MS) return
        lastInProcessAttemptMs = now

        scope.launch {
            try {
                if (!VpnConsent.isGranted(app)) {
                    vpnPermissionBlocked = true
                    TunnelController.clearDesiredUp()
                    postError(VpnError.PermissionRequired)
                    return@launch
                }
                vpnPermissionBlocked = false

                val api = Api.client(app)
                val deviceId = SessionManager.deviceId()
                if (deviceId.isNullOrEmpty()) {
                    TunnelController.clearDesiredUp()
                    postError(VpnError.Generic(app.getString(R.string.error_no_local_device)))
                    return@launch
                }
                TrialActivation.ensureReadyForConnect(api, deviceId)

                var config = fetchConfig(api, deviceId, serverId)

                // This runs as a separate child that is not awaited. runCatching stops a refresh
                // failure from affecting the connect attempt.
                scope.launch {
                    runCatching {
                        BootstrapResolver.refresh(app)
                    }
                }

                // The key is checked only after the config fetch, so a missing key aborts after
                // the API calls have already been made.
                val privateKey = SessionManager.wgPrivateKey()
                if (privateKey.isNullOrEmpty()) {
                    TunnelController.clearDesiredUp()
                    postError(VpnError.Generic(app.getString(R.string.error_no_wg_key)))
                    return@launch
                }

                val ladder = ProfileLadderExecutor()
                val awgAvail = ladder.awgBackendAvailable()
                // It is a local function so the reassigned config below is ordered with the same
                // AWG availability result.
                fun profiles(c: VpnConfigResult) =
                    TransportProfileSupport.selectOrder(buildProfiles(c), awgBackendAvailable = awgAvail)

                var outcome = ladder.run(app, profiles(config), privateKey)
                // The fallback runs only on automatic reconnects with no pinned server. It asks
                // the server for any node and runs the ladder once more.
                if (outcome is ProfileLadderExecutor.Result.Exhausted && respectBackoff && serverId == null) {
                    config = api.reassign(deviceId, null)
                    outcome = ladder.run(app, profiles(config), privateKey)
                }

                // Only Exhausted is reported here. Any other outcome is left to the ladder.
                if (outcome is ProfileLadderExecutor.Result.Exhausted) {
                    TunnelController.clearDesiredUp()
                    postError(VpnError.Generic(app.getString(R.string.error_connect_failed)))
                }
            } catch (error: ApiException) {
                TunnelController.clearDesiredUp()
                postError(VpnError.Api(error))
            } catch (se: SecurityException) {
                vpnPermissionBlocked = true
                TunnelController.clearDesiredUp()
                postError(VpnError.PermissionRequired)
            } catch (error: Exception) {
                TunnelController.clearDesiredUp()
                postError(VpnError.Generic(app.getString(R.string.error_connect_failed)))
            }
        }
    }

    fun disconnect(context: Context) {
        VpnSessionControl.disconnectAll(context.applicationContext)
    }

    fun isTunnelUp(): Boolean = VpnSessionControl.isAnyUp()

    /**
     * If consent is missing, the first call marks the block and posts PermissionRequired. Later
     * calls return silently until consent is granted. Otherwise it connects to the saved server
     * with backoff.
     */
    fun reconnect(context: Context) {
        val app = context.applicationContext
        if (vpnPermissionBlocked && !VpnConsent.isGranted(app)) {
            TunnelController.clearDesiredUp()
            return
        }
        if (!VpnConsent.isGranted(app)) {
            vpnPermissionBlocked = true
            TunnelController.clearDesiredUp()
            postError(VpnError.PermissionRequired)
            return
        }
        connect(app, AppPrefs(app).selectedServerId(), respectBackoff = true)
    }

    /**
     * When [serverId] is set, fetches the config and then calls [ApiClient.reassign]
     * (at most three times) until the assigned node matches [serverId].
     */
    @Throws(IOException::class, JSONException::class)
    internal fun fetchConfig(api: ApiClient, deviceId: String, serverId: String?): VpnConfigResult {
        if (serverId == null) {
            return api.getVpnConfig(deviceId)
        }
        var config = api.getVpnConfig(deviceId)
        repeat(3) {
            if (config.nodeId == serverId) return config
            config = api.reassign(deviceId, serverId)
        }
        return config
    }

    /**
     * Both branches pass through filterAddressConsistent with config.address, so server-supplied
     * profiles are filtered as well.
     */
    internal fun buildProfiles(config: VpnConfigResult): List<TransportProfile> {
        // Without server profiles, one WireGuard profile is built from the raw config. Host, port
        // and key are left empty. The id is "wg-primary" when
        // nodeId is null.
        val raw = if (config.profiles.isNullOrEmpty()) {
            // The fallback requires a kill switch and tunnel DNS, and uses priority 100 for
            // ordering.
            listOf(
                TransportProfile(
                    id = "wg-${config.nodeId ?: "primary"}",
                    transport = "wireguard",
                    priority = 100,
                    endpointHost = "",
                    endpointPort = 0,
                    publicKey = "",
                    address = config.address ?: "",
                    dns = null,
                    config = config.config,
                    requireKillSwitch = true,
                    requireTunnelDns = true,
                    awg = null,
                ),
            )
        } else {
            config.profiles
        }
        return TransportProfileSupport.filterAddressConsistent(raw, config.address)
    }

    /**
     * The text is encoded as UTF-8 because Config.parse reads a stream. Malformed text raises
     * BadConfigException.
     */
    @Throws(BadConfigException::class, IOException::class)
    fun parseConfig(configText: String): Config =
        Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))

    /**
     * If no listener is set, the error is dropped.
     */
    private fun postError(error: VpnError) {
        errorListener?.invoke(error)
    }

    sealed class VpnError {
        data object PermissionRequired : VpnError()
        data class Generic(val message: String) : VpnError()
        data class Api(val exception: ApiException) : VpnError()
    }
}
