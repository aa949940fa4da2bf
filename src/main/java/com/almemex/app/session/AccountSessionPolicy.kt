package com.almemex.app.session

/**
 * When restoring or switching cloud accounts, the local WireGuard key must match that account's
 * server-side device record. A different account id (or email) must drop the stored device id and
 * private key so the app can register a fresh key.
 */
object AccountSessionPolicy {
    /**
     * @return true when local device credentials from [previousAccountId]/[previousEmail] must
     * be cleared before using [newAccountId]/[newEmail].
     */
    fun shouldClearDeviceOnAccountChange(
        previousAccountId: String?,
        previousEmail: String?,
        newAccountId: String?,
        newEmail: String?,
    ): Boolean {
        val prevId = previousAccountId.normalizeId()
        val prevEmail = previousEmail.normalizeEmail()
        val nextId = newAccountId.normalizeId()
        val nextEmail = newEmail.normalizeEmail()
        if (nextId == null && nextEmail == null) return false
        if (prevId == null && prevEmail == null) {
            // No prior cloud account remembered — clear any cached key
            // before registering a new identity.
            return true
        }
        if (prevId != null && nextId != null) return prevId != nextId
        if (prevEmail != null && nextEmail != null) return prevEmail != nextEmail
        return true
    }

    private fun String?.normalizeId(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun String?.normalizeEmail(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
}
