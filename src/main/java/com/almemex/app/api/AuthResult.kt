package com.almemex.app.api

import org.json.JSONObject

data class AuthResult(
    val accountId: String,
    val email: String,
    val accessToken: String,
    // Null when the backend omits it or returns null or an empty string (treated as "no refresh token").
    val refreshToken: String?,
) {
    companion object {
        fun from(json: JSONObject): AuthResult {
            // A missing `account` gives an empty id and email, but a missing accessToken throws
            // JSONException.
            val account = json.optJSONObject("account")
            return AuthResult(
                accountId = account?.optString("id").orEmpty(),
                email = account?.optString("email").orEmpty(),
                accessToken = json.getString("accessToken"),
                refreshToken = json.optStringOrNull("refreshToken"),
            )
        }
    }
}
