package com.almemex.app.wg

import com.almemex.app.BuildConfig
import com.almemex.app.api.TransportProfile

/**
 * Helpers for multi-profile AmneziaWG / WireGuard transport ordering and fallback.
 */
object TransportProfileSupport {
    const val FEATURE_FLAG_NAME: String = "FEATURE_AMNEZIAWG"

    fun isAmneziaWgEnabled(): Boolean = BuildConfig.FEATURE_AMNEZIAWG

    /**
     * Sort for connect / rotation order.
     * When [awgBackendAvailable] is true and AWG profiles exist, AWG runs first.
     * Otherwise use WireGuard only. WireGuard profiles sharing host:port with an AWG profile are dropped.
     */
    fun selectOrder(
        profiles: List<TransportProfile>,
        clientAwgEnabled: Boolean = isAmneziaWgEnabled(),
        preferAwg: Boolean = false,
        awgBackendAvailable: Boolean = false,
    ): List<TransportProfile> {
        val awg = if (clientAwgEnabled) profiles.filter { it.transport == "amneziawg" } else emptyList()
        val awgRunnable = if (awgBackendAvailable) awg else emptyList()
        var wg = profiles.filter { it.transport == "wireguard" }
        // Built from awg, not awgRunnable, so WireGuard profiles sharing an AWG host:port are
        // dropped even when the AWG backend cannot run.
        val awgOnly = TransportBackendRouting.awgOnlyEndpoints(awg)
        if (awgOnly.isNotEmpty()) {
            wg = wg.filter { !TransportBackendRouting.isAwgOnlyEndpoint(it, awgOnly) }
        }
        val useAwgFirst = awgRunnable.isNotEmpty()
        val ordered = when {
            useAwgFirst -> awgRunnable + wg
            else -> wg + awgRunnable
        }
        // The sort is stable. The preferred transport sorts first (false before true), then lower
        // priority values. Lists built without the preferred transport keep only the priority
        // order.
        return ordered.sortedWith(
            compareBy(
                { if (useAwgFirst) it.transport != "amneziawg" else it.transport != "wireguard" },
                { it.priority },
            ),
        )
    }

    /**
     * Next working transport after [failedId]; if unknown, returns first ordered profile.
     * When all listed fail, returns null.
     */
    fun nextFallback(ordered: List<TransportProfile>, failedId: String?): TransportProfile? {
        if (ordered.isEmpty()) return null
        if (failedId == null) return ordered.first()
        val idx = ordered.indexOfFirst { it.id == failedId }
        // An unknown failed id restarts from the first profile rather than returning null.
        if (idx < 0) return ordered.first()
        // Null past the last entry means every listed profile has been tried.
        return ordered.getOrNull(idx + 1)
    }

    fun addressFromConfig(config: String): String? {
        for (line in config.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";") || trimmed.startsWith("[")) {
                continue
            }
            val idx = trimmed.indexOf('=')
            if (idx < 0) continue
            val key = trimmed.substring(0, idx).trim()
            if (key.equals("Address", ignoreCase = true)) {
                return trimmed.substring(idx + 1).trim()
                    .split(',')
                    .firstOrNull()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    fun normalizeTunnelAddress(address: String?): String? =
        address?.trim()?.takeIf { it.isNotEmpty() }

    /** True when the config's Address equals the profile's address and, if given, the assigned address. */
    fun addressesMatch(profile: TransportProfile, assignedAddress: String? = null): Boolean {
        val fromConfig = normalizeTunnelAddress(addressFromConfig(profile.config)) ?: return false
        val fromField = normalizeTunnelAddress(profile.address) ?: return false
        if (fromConfig != fromField) return false
        // Without an assigned address, only the config and the field have to agree.
        val assigned = normalizeTunnelAddress(assignedAddress) ?: return true
        return fromConfig == assigned
    }

    fun filterAddressConsistent(
        profiles: List<TransportProfile>,
        assignedAddress: String?,
    ): List<TransportProfile> = profiles.filter { addressesMatch(it, assignedAddress) }
}
