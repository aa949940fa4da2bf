package com.almemex.app.api

import org.json.JSONObject

data class BootstrapEndpoint(
    val host: String,
    val port: Int,
    val transport: String, // defaults to "wg" when absent
    val publicKey: String, // WG peer pubkey. May be empty.
) {
    /** "host:port" form of this endpoint. */
    val coordinates: String get() = "$host:$port"

    fun toJson(): JSONObject = JSONObject()
        .put("host", host)
        .put("port", port)
        .put("transport", transport)
        .put("publicKey", publicKey)

    companion object {
        // Returns null when host is missing or port is missing or not positive. Transport and
        // publicKey fall back to defaults instead of rejecting the payload.
        fun from(json: JSONObject): BootstrapEndpoint? {
            val host = json.optStringOrNull("host") ?: return null
            // Port 0 is the optInt default, so a missing port and an explicit 0 are rejected
            // alike.
            val port = json.optInt("port", 0).takeIf { it > 0 } ?: return null
            // A missing `publicKey` defaults to "" so such payloads stay
            // parseable; callers that need the key can reject empty values.
            return BootstrapEndpoint(host, port, json.optStringOrNull("transport") ?: "wg", json.optStringOrNull("publicKey") ?: "")
        }
    }
}
