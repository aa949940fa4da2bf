/*
 * Holds a server entry read from JSON; missing id, name or country become empty strings.
 */
package com.almemex.app.api

import org.json.JSONObject

data class Server(
    val id: String,
    val name: String,
    val country: String,
    val healthy: Boolean,
    val load: Int,
) {
    companion object {
        fun from(json: JSONObject) = Server(
            id = json.optString("id"),
            name = json.optString("name"),
            country = json.optString("country"),
            healthy = json.optBoolean("healthy", true),
            load = json.optInt("load", 0),
        )
    }
}
