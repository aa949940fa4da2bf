/*
 * Holds an invite read from a JSON object; missing id, token, url or deepLink become empty
 * strings, while expiresAt goes through optStringOrNull.
 */
package com.almemex.app.api

import org.json.JSONObject

data class Invite(
    val id: String,
    val token: String,
    val url: String,
    val deepLink: String,
    val expiresAt: String?,
) {
    companion object {
        fun from(json: JSONObject) = Invite(
            id = json.optString("id"),
            token = json.optString("token"),
            url = json.optString("url"),
            deepLink = json.optString("deepLink"),
            expiresAt = json.optStringOrNull("expiresAt"),
        )
    }
}
