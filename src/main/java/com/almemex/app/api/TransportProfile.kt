/*
 * Parses one transport profile from a JSON object and returns null instead of throwing whenever a
 * required field is missing or a check fails. The profile must name the wireguard or amneziawg
 * transport and an endpoint host with a port from 1 to 65535. It must also set both
 * requireKillSwitch and requireTunnelDns to true, so those flags are always stored as true.
 * AmneziaWG parameters are kept only for the amneziawg transport.
 */
package com.almemex.app.api

import org.json.JSONObject

data class TransportProfile(
    val id: String,
    val transport: String,
    val priority: Int,
    val endpointHost: String,
    val endpointPort: Int,
    val publicKey: String,
    val address: String,
    val dns: String?,
    val config: String,
    val requireKillSwitch: Boolean,
    val requireTunnelDns: Boolean,
    val awg: AmneziaWgParams?,
) {
    companion object {
        fun from(json: JSONObject): TransportProfile? {
            val id = json.optStringOrNull("id") ?: return null
            val transport = json.optStringOrNull("transport") ?: return null
            if (transport != "wireguard" && transport != "amneziawg") return null
            val endpoint = json.optJSONObject("endpoint") ?: return null
            val endpointHost = endpoint.optStringOrNull("host") ?: return null
            // optInt yields 0 when the port is absent or not numeric, so the range check below
            // rejects that case as well as values such as 65536.
            val endpointPort = endpoint.optInt("port")
            if (endpointPort <= 0 || endpointPort > 65535) return null
            val publicKey = json.optStringOrNull("publicKey") ?: return null
            val address = json.optStringOrNull("address") ?: return null
            val config = json.optStringOrNull("config") ?: return null
            // Only profiles that enforce both kill switch and tunnel DNS are accepted
            if (!json.optBoolean("requireKillSwitch", false)) return null
            if (!json.optBoolean("requireTunnelDns", false)) return null
            if (!config.contains("DNS =")) return null
            // A wireguard profile is refused if the awg key is present at all, whatever its value.
            if (transport == "wireguard" && json.has("awg")) return null
            val awgJson = json.optJSONObject("awg")
            // For amneziawg the awg block is optional, and awg is null when that block is missing.
            val awg = awgJson?.let { AmneziaWgParams.from(it) }?.takeIf { transport == "amneziawg" }
            return TransportProfile(
                id = id,
                transport = transport,
                priority = json.optInt("priority", 100),
                endpointHost = endpointHost,
                endpointPort = endpointPort,
                publicKey = publicKey,
                address = address,
                dns = json.optStringOrNull("dns"),
                config = config,
                requireKillSwitch = true,
                requireTunnelDns = true,
                awg = awg,
            )
        }

        const val TRANSPORT_WIREGUARD = "wireguard"
        const val TRANSPORT_AMNEZIAWG = "amneziawg"
    }
}
