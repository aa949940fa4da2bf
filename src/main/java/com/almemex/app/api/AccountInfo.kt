/*
 * Maps an account JSON object into an immutable AccountInfo value, flattening its nested "trial"
 * and "premium" objects into top-level nullable fields. Parsing only reads the given JSONObject
 * and keeps no shared state.
 */
package com.almemex.app.api

import org.json.JSONObject

data class AccountInfo(
    val id: String,
    val email: String,
    val createdAt: String?,
    val access: String,
    val trialStatus: String?,
    val trialEndsAt: String?,
    val trialBytesUsed: Long?,
    val trialUsageLimitGb: Int?,
    val premiumActive: Boolean,
    val plan: String?,
    val expiresAt: String?,
) {
    companion object {
        fun from(json: JSONObject): AccountInfo {
            val premium = json.optJSONObject("premium")
            val trial = json.optJSONObject("trial")
            // Fields taken from a missing trial or premium object come out null, and premiumActive
            // comes out false. The trial numbers are null when their key is missing or holds JSON
            // null, so a stored 0 stays distinct from "not reported".
            return AccountInfo(
                id = json.optString("id"),
                email = json.optString("email"),
                createdAt = json.optStringOrNull("createdAt"),
                access = json.optString("access").ifEmpty { "none" },
                trialStatus = trial?.optStringOrNull("status"),
                trialEndsAt = trial?.optStringOrNull("endsAt"),
                trialBytesUsed = if (trial != null && !trial.isNull("bytesUsed")) trial.optLong("bytesUsed") else null,
                trialUsageLimitGb = if (trial != null && !trial.isNull("usageLimitGb")) trial.optInt("usageLimitGb") else null,
                premiumActive = premium?.optBoolean("active") ?: false,
                plan = premium?.optStringOrNull("plan"),
                expiresAt = premium?.optStringOrNull("expiresAt"),
            )
        }
    }
}
