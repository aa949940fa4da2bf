package com.almemex.app.api

import org.json.JSONObject

// Function objects delegating to the per-model `from` factories, for passing to `mapObjects`.
internal object DeviceFromJson : (JSONObject) -> Device {
    /**
     * Any exception thrown by Device.from propagates unchanged to the caller.
     */
    override fun invoke(json: JSONObject): Device = Device.from(json)
}
