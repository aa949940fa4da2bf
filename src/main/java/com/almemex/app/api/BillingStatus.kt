/*
 * Reads billing JSON: a missing status becomes an empty string; absent, null or empty plan and
 * expiresAt become null.
 */
package com.almemex.app.api

import org.json.JSONObject

data class BillingStatus(
    val status: String,
    val plan: String?,
    val expiresAt: String?,
) {
    companion object {
        fun from(json: JSONObject) = BillingStatus(
            status = json.optString("status"),
            plan = json.optStringOrNull("plan"),
            expiresAt = json.optStringOrNull("expiresAt"),
        )
    }
}
