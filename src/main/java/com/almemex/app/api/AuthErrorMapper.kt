package com.almemex.app.api

import java.util.Locale

// Classifies failed auth requests by the backend's code and message text.
internal object AuthErrorMapper {
    // The server's structured code for "the account has hit its device cap".
    const val DEVICE_LIMIT = "device_limit"
    const val INVALID_CREDENTIALS = "invalid_credentials"

    /**
     * Structured codes match at any status. The message-text fallback applies only to 401, e.g. a
     * 401 with "Wrong password".
     */
    fun isInvalidCredentials(e: ApiException): Boolean =
        e.code == INVALID_CREDENTIALS || e.code == "invalid_login" || e.code == "unauthorized" ||
            (e.status == 401 && (e.message?.lowercase(Locale.ROOT).orEmpty().let {
                "invalid email" in it || "invalid password" in it || "incorrect" in it || "wrong password" in it
            }))

    /**
     * Unlike the credentials check, message text matches at any status.
     */
    fun isDeviceLimit(e: ApiException): Boolean =
        e.code == DEVICE_LIMIT || "device limit" in (e.message?.lowercase(Locale.ROOT).orEmpty())
}
