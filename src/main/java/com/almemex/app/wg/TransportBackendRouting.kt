/*
 * Chooses which tunnel implementation a transport profile should use, and marks the host:port
 * pairs that amneziawg profiles serve. decide reads the profile's transport string; for
 * "wireguard" it also scans the config text for AmneziaWG-only keys, so such configs are rejected
 * rather than sent to the Go backend. awgOnlyEndpoints builds a normalized host:port set from
 * amneziawg profiles. isAwgOnlyEndpoint checks another profile against that set with the same
 * trim-and-lowercase normalization.
 */
package com.almemex.app.wg

import com.almemex.app.api.TransportProfile

/**
 * Routes transport profiles to the correct Android tunnel implementation.
 * Configs carrying AmneziaWG obfuscation keys are never sent to GoBackend.
 */
object TransportBackendRouting {
    enum class Backend {
        WIREGUARD_GO,
        AMNEZIAWG_NATIVE,
        REJECT,
    }

    data class Decision(val backend: Backend, val reason: String)

    /**
     * Compared case-insensitively with the trimmed text left of '=', so "jc = 4" matches the same
     * as "Jc=4".
     */
    private val AWG_CONF_KEYS = listOf(
        "Jc", "Jmin", "Jmax",
        "S1", "S2", "S3", "S4",
        "H1", "H2", "H3", "H4",
        "I1", "I2", "I3", "I4", "I5",
    )

    /** True if the config contains AmneziaWG obfuscation keys (not standard WireGuard). */
    fun containsAwgObfuscation(configText: String): Boolean =
        configText
            .lineSequence()
            .any { line ->
                val trimmed = line.trim()
                // Blank lines, '#' comments and section headers such as [Interface] cannot hold a
                // key.
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) return@any false
                val idx = trimmed.indexOf('=')
                // An index of 0 means the line starts with '=', so it has no key.
                if (idx <= 0) return@any false
                val key = trimmed.substring(0, idx).trim()
                AWG_CONF_KEYS.any { it.equals(key, ignoreCase = true) }
            }

    fun decide(profile: TransportProfile, awgBackendAvailable: Boolean): Decision {
        // Computed for every transport, but only the wireguard branch uses it.
        val hasAwgObf = containsAwgObfuscation(profile.config)
        return when (profile.transport) {
            "amneziawg" -> {
                // An amneziawg profile is never scanned for keys; only backend availability
                // decides its route.
                if (!awgBackendAvailable) {
                    Decision(Backend.REJECT, UnavailableAwgTunnelBackend.SKIP_REASON)
                } else {
                    Decision(Backend.AMNEZIAWG_NATIVE, "transport_amneziawg")
                }
            }
            "wireguard" -> {
                if (hasAwgObf) {
                    Decision(Backend.REJECT, "awg_config_on_wireguard_transport")
                } else {
                    Decision(Backend.WIREGUARD_GO, "transport_wireguard")
                }
            }
            else -> Decision(Backend.REJECT, "unknown_transport")
        }
    }

    /**
     * Pairs with a blank host or a port of 0 or less are dropped, so they can never match.
     */
    fun awgOnlyEndpoints(profiles: List<TransportProfile>): Set<Pair<String, Int>> =
        profiles.filter { it.transport == "amneziawg" }
            .map { it.endpointHost.trim().lowercase() to it.endpointPort }
            .filter { (host, port) -> host.isNotEmpty() && port > 0 }
            .toSet()

    fun isAwgOnlyEndpoint(profile: TransportProfile, awgOnly: Set<Pair<String, Int>>): Boolean {
        if (awgOnly.isEmpty()) return false
        val key = profile.endpointHost.trim().lowercase() to profile.endpointPort
        return key in awgOnly
    }
}
