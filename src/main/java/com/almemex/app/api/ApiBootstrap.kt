package com.almemex.app.api

import org.json.JSONObject

// Bootstrap payload: `primary` is the main API origin; `fallbacks` are alternative origins.
data class ApiBootstrap(
    val primary: String?,
    val fallbacks: List<String>,
) {
    companion object {
        fun from(json: JSONObject): ApiBootstrap {
            val primary = json.optStringOrNull("primary")
            // JSON null and empty entries are dropped, and a missing or non-array `fallbacks`
            // yields an empty list.
            val fallbacks = json.optJSONArray("fallbacks")
                ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optStringAt(it) } }
                .orEmpty()
            return ApiBootstrap(primary, fallbacks)
        }
    }
}
