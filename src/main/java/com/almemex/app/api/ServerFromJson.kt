/*
 * Delegates to Server.from so mapObjects can build Server lists from JSON arrays.
 */
package com.almemex.app.api

import org.json.JSONObject

internal object ServerFromJson : (JSONObject) -> Server {
    override fun invoke(json: JSONObject): Server = Server.from(json)
}
