/*
 * Tries transport profiles one at a time until one brings up a tunnel that stays up. run asks
 * TransportProfileSupport.nextFallback for each candidate, screens it with skipReason, then
 * establish uses TransportBackendRouting to choose the AmneziaWG backend or the WireGuard ops, and
 * probe polls that backend's isUp. Each failed or skipped profile adds a Failure, and the list is
 * returned as Exhausted once nextFallback yields null. The clock and sleep are injected, so timing
 * can be driven without real waits.
 */
package com.almemex.app.resilience

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.almemex.app.api.TransportProfile
import com.almemex.app.wg.AwgTunnelBackend
import com.almemex.app.wg.TransportBackendRouting
import com.almemex.app.wg.TransportProfileSupport
import com.almemex.app.wg.WireGuardTunnelOps
import com.almemex.app.wg.defaultAwgTunnelBackend
import com.almemex.app.wg.defaultWireGuardTunnelOps
import com.wireguard.config.Config
import java.io.ByteArrayInputStream

/**
 * Serial fallback across [TransportProfile]s.
 *
 * Respects the given order; never silently reorders.
 */
class ProfileLadderExecutor(
    private val awgBackend: AwgTunnelBackend = defaultAwgTunnelBackend(),
    private val wgOps: WireGuardTunnelOps = defaultWireGuardTunnelOps(),
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    private val sleeper: (Long) -> Unit = { ms ->
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Re-sets the interrupt flag instead of throwing, so the sleep just returns early and
            // the polling loops keep running until their deadlines.
            Thread.currentThread().interrupt()
        }
    },
    private val handshakeTimeoutMs: Long = HANDSHAKE_TIMEOUT_MS,
    private val stableMs: Long = STABLE_MS,
    private val pollMs: Long = POLL_MS,
) {
    sealed class Result {
        data class Connected(val profile: TransportProfile) : Result()
        data class Exhausted(val failures: List<Failure>) : Result()
    }

    // The reason is a routing rejection reason, "dns_missing", "establish_failed" or
    // "probe_failed".
    data class Failure(val profileId: String, val reason: String)

    /**
     * @return [Result.Connected] once a tunnel is up AND stable.
     * @return [Result.Exhausted] if no profile could produce a stable tunnel.
     *
     * Progression through [ordered] is driven by [TransportProfileSupport.nextFallback].
     */
    fun run(
        context: Context,
        ordered: List<TransportProfile>,
        privateKey: String,
    ): Result {
        val failures = mutableListOf<Failure>()
        /**
         * After each pass this holds the id just tried, skipped profiles included, so nextFallback
         * is always given the last position.
         */
        var currentId: String? = null

        while (true) {
            val next = TransportProfileSupport.nextFallback(ordered, currentId) ?: break
            currentId = next.id

            val skipReason = skipReason(next)
            if (skipReason != null) {
                Log.i(TAG, "skip profile=${next.id} reason=$skipReason")
                failures.add(Failure(next.id, skipReason))
                continue
            }

            Log.i(TAG, "connect profile=${next.id} transport=${next.transport}")
            val ok = try {
                establish(context, next, privateKey)
            } catch (e: Exception) {
                Log.w(TAG, "profile=${next.id} failed: ${e.message}")
                failures.add(Failure(next.id, "establish_failed"))
                continue
            }

            if (ok) {
                Log.i(TAG, "profile=${next.id} stable — MONITOR (watchdog takes over)")
                return Result.Connected(next)
            }
            // A false result covers a refused AWG config, an unparsable config and a probe timeout
            // alike, so all of these are recorded as "probe_failed".
            failures.add(Failure(next.id, "probe_failed"))
        }

        Log.w(TAG, "ladder exhausted: " + failures.joinToString { "${it.profileId}=${it.reason}" })
        return Result.Exhausted(failures)
    }

    private fun skipReason(profile: TransportProfile): String? {
        // The same decision is recomputed in establish, each time reading awgBackend.isAvailable
        // afresh.
        val decision = TransportBackendRouting.decide(profile, awgBackend.isAvailable)
        if (decision.backend == TransportBackendRouting.Backend.REJECT) {
            return decision.reason
        }
        // Ensure the profile config has a DNS line before any backend sees it.
        if (!profile.config.contains("DNS =")) return "dns_missing"
        return null
    }

    private fun establish(
        context: Context,
        profile: TransportProfile,
        privateKey: String,
    ): Boolean {
        // The DNS check in skipReason sees the config before this substitution; replace swaps
        // every occurrence of the placeholder.
        val patchedConf = profile.config.replace("__CLIENT_PRIVATE_KEY__", privateKey)
        val backend = TransportBackendRouting.decide(profile, awgBackend.isAvailable).backend

        when (backend) {
            TransportBackendRouting.Backend.AMNEZIAWG_NATIVE -> {
                // WireGuard is taken down first so the two backends do not both hold the VPN;
                // disconnect errors are ignored.
                if (wgOps.isUp()) {
                    runCatching { wgOps.disconnect(context) }
                }
                awgBackend.connect(context, profile, patchedConf)
                return probe { awgBackend.isUp() }
            }
            TransportBackendRouting.Backend.WIREGUARD_GO -> {
                // Standard WG: if AWG was active, take it down and let GoBackend own the VPN slot.
                if (TransportBackendRouting.containsAwgObfuscation(patchedConf)) {
                    Log.e(TAG, "refuse GoBackend for AWG conf profile=${profile.id}")
                    return false
                }
                // AWG is disconnected whether or not it was up, and any error is ignored.
                runCatching { awgBackend.disconnect(context) }
                val config = try {
                    Config.parse(ByteArrayInputStream(patchedConf.toByteArray(Charsets.UTF_8)))
                } catch (e: Exception) {
                    Log.w(TAG, "profile=${profile.id} invalid config: ${e.message}")
                    return false
                }
                // A running WireGuard tunnel gets the new config in place; otherwise a fresh
                // connect is made.
                if (wgOps.isUp()) {
                    wgOps.switchConfig(context, config)
                } else {
                    wgOps.connect(context, config)
                }
                return probe { wgOps.isUp() }
            }
            // Reached only if availability changed between skipReason and this call, since
            // skipReason already drops REJECT profiles.
            TransportBackendRouting.Backend.REJECT -> return false
        }
    }

    /**
     * Poll [isUp]. "Stable" = up for [stableMs] after first up observation.
     * Returns false on handshake timeout OR if up→down inside the stable window.
     */
    private fun probe(isUp: () -> Boolean): Boolean {
        // With defaults, if the tunnel is first seen up at 3000 ms, the stable deadline is 5000 ms
        // and eight 250 ms polls must all see it up. The stable window may run past the handshake
        // deadline, so a call can last about 12 s.
        val handshakeDeadline = elapsedRealtime() + handshakeTimeoutMs
        while (elapsedRealtime() < handshakeDeadline) {
            if (isUp()) {
                val stableDeadline = elapsedRealtime() + stableMs
                while (elapsedRealtime() < stableDeadline) {
                    sleeper(pollMs)
                    if (!isUp()) return false
                }
                return true
            }
            sleeper(pollMs)
        }
        return false
    }

    // Reads the backend's availability at call time.
    fun awgBackendAvailable(): Boolean = awgBackend.isAvailable

    // These defaults feed the constructor, so tests can shorten every wait.
    companion object {
        private const val TAG = "ProfileLadder"

        /** Initial wait for tunnel-up after bringing up a new profile. */
        const val HANDSHAKE_TIMEOUT_MS: Long = 10_000L

        /** Once up, the tunnel must remain up for this long. */
        const val STABLE_MS: Long = 2_000L

        /** Poll cadence for both handshake-wait and stability-watch loops. */
        const val POLL_MS: Long = 250L
    }
}
