/*
 * Holds transport hints read from JSON; preferred, clientFeatureFlag and disclaimer go through
 * optStringOrNull.
 */
package com.almemex.app.api

import org.json.JSONObject

data class TransportHints(
    val preferred: String?,
    val awgAvailable: Boolean,
    val clientFeatureFlag: String?,
    val disclaimer: String?,
) {
    companion object {
        fun from(json: JSONObject) = TransportHints(
            preferred = json.optStringOrNull("preferred"),
            awgAvailable = json.optBoolean("awgAvailable", false),
            clientFeatureFlag = json.optStringOrNull("clientFeatureFlag"),
            disclaimer = json.optStringOrNull("disclaimer"),
        )
    }
}
