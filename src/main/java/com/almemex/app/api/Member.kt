/*
 * Holds a member read from JSON; missing id, label or status become empty strings.
 */
package com.almemex.app.api

import org.json.JSONObject

data class Member(
    val id: String,
    val label: String,
    val status: String,
    val devices: List<Device>,
) {
    companion object {
        fun from(json: JSONObject): Member {
            return Member(
                id = json.optString("id"),
                label = json.optString("label"),
                status = json.optString("status"),
                devices = json.optJSONArray("devices")?.mapObjects { Device.from(it) }.orEmpty(),
            )
        }
    }
}
