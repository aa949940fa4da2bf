/*
 * Builds a VPN config response from JSON. Only the config text is mandatory, while the address,
 * node details, profiles, transport hints and API bootstrap are left null when their keys are
 * absent. Each profile goes through TransportProfile.from, and invalid ones are dropped.
 */
package com.almemex.app.api

import org.json.JSONObject

data class VpnConfigResult(
    val config: String,
    val address: String?,
    val nodeId: String?,
    val nodeName: String?,
    val profiles: List<TransportProfile>?,
    val transportHints: TransportHints?,
    val apiBootstrap: ApiBootstrap?,
) {
    companion object {
        fun from(json: JSONObject): VpnConfigResult {
            val node = json.optJSONObject("node")
            return VpnConfigResult(
                config = json.getString("config"),
                address = json.optStringOrNull("address"),
                nodeId = node?.optString("id"),
                nodeName = node?.optString("name"),
                profiles = json.optJSONArray("profiles")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            // Entries that are not objects, or that TransportProfile.from rejects,
                            // are skipped. For example, three entries with one invalid give a list
                            // of two, and an array with none valid gives an empty list, not null.
                            array.optJSONObject(index)?.let(TransportProfile::from)?.let(::add)
                        }
                    }
                },
                transportHints = json.optJSONObject("transportHints")?.let(TransportHints::from),
                apiBootstrap = json.optJSONObject("apiBootstrap")?.let(ApiBootstrap::from),
            )
        }
    }
}
