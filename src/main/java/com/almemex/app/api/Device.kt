/*
 * Builds a Device from a JSON object; every field but familyMemberId is read with optString's
 * default, so this parse accepts any object.
 */
package com.almemex.app.api

import org.json.JSONObject

data class Device(
    val id: String,
    val name: String,
    val platform: String,
    val wgPublicKey: String,
    val status: String,
    val familyMemberId: String?,
) {
    companion object {
        /**
         * Unlike BootstrapEndpoint.from, this never returns null; only familyMemberId is nullable.
         */
        fun from(json: JSONObject): Device = Device(
            id = json.optString("id"),
            name = json.optString("name"),
            platform = json.optString("platform"),
            wgPublicKey = json.optString("wgPublicKey"),
            status = json.optString("status"),
            familyMemberId = json.optStringOrNull("familyMemberId"),
        )
    }
}
