package com.almemex.app.api

import org.json.JSONObject

/** Result of an accept call: member label, enrolled device and its token. */
data class AcceptResult(
    val memberLabel: String?,
    val device: Device,
    val deviceToken: String,
) {
    companion object {
        /**
         * A missing member object gives a null label. A missing device or deviceToken throws
         * JSONException.
         */
        fun from(json: JSONObject): AcceptResult {
            val member = json.optJSONObject("member")
            return AcceptResult(
                memberLabel = member?.optStringOrNull("label"),
                device = Device.from(json.getJSONObject("device")),
                deviceToken = json.getString("deviceToken"),
            )
        }
    }
}
