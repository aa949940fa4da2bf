package com.almemex.app.api

// An API failure. Carries the HTTP status, the backend's structured `code`, and a human message. Callers
// match on [code] to drive recovery flows, e.g. [CODE_DEVICE_LIMIT].
class ApiException(
    val status: Int,
    val code: String,
    override val message: String?,
) : Exception(message ?: code) {

    // 401/403 mean the session's credentials are not accepted.
    val isAuthError: Boolean get() = status == 401 || status == 403

    companion object {
        /**
         * Same string as AuthErrorMapper.DEVICE_LIMIT, which isDeviceLimit compares against.
         * Change both together or the two checks disagree.
         */
        const val CODE_DEVICE_LIMIT = "device_limit"
        // The backend's structured codes for the entitlement gate.
        const val CODE_ENTITLEMENT_REQUIRED = "entitlement_required"
        const val CODE_PREMIUM_REQUIRED = "premium_required"
    }
}
