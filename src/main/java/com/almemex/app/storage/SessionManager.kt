/*
 * Keeps one app-wide session spread over two stores: SecretStorage holds tokens, device binding
 * and the wg keys, while AppPrefs holds the auth type and account identity. init must run before
 * any other call, because both stores are lateinit and reaching them earlier throws. The auth
 * type, "account" or "family", decides whether a refresh token is exposed and how much is wiped
 * when authentication fails. As a SessionProvider it hands out and saves tokens, and on failure it
 * clears state, then posts onSessionExpired to the main thread.
 */
package com.almemex.app.storage

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.almemex.app.api.SessionProvider
import com.almemex.app.session.AccountSessionPolicy

object SessionManager : SessionProvider {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile so a callback set on one thread is seen by whichever thread later runs
     * onAuthFailed.
     */
    @Volatile
    var onSessionExpired: (() -> Unit)? = null

    private lateinit var prefs: AppPrefs
    private lateinit var secrets: SecretStorage

    fun init(context: Context) {
        val app = context.applicationContext
        secrets = SecretStorage(app)
        prefs = AppPrefs(app)
    }

    /**
     * Any stored access token counts, whether an account token or a family device token.
     */
    fun hasSession(): Boolean = accessToken() != null

    fun isFamilyDevice(): Boolean = prefs.authType() == "family"

    fun deviceId(): String? = secrets.deviceId()

    fun deviceName(): String? = secrets.deviceName()

    fun memberLabel(): String? = secrets.memberLabel()

    fun wgPrivateKey(): String? = secrets.wgPrivateKey()

    fun wgPublicKey(): String? = secrets.wgPublicKey()

    override fun accessToken(): String? = secrets.accessToken()

    // Family devices authenticate with a device token only and have no refresh token.
    override fun refreshToken(): String? = if (isFamilyDevice()) null else secrets.refreshToken()

    /**
     * Only the tokens change here; the auth type and device fields stay as they were.
     */
    override fun saveTokens(accessToken: String, refreshToken: String?) {
        secrets.setAccessToken(accessToken)
        secrets.setRefreshToken(refreshToken)
    }

    override fun onAuthFailed() {
        if (isFamilyDevice()) {
            clear()
        } else {
            clearAccountSessionPreservingDevice()
        }
        // The callback is posted after clearing, so it always runs on the main thread and sees the
        // emptied session, even when the failure came from a background call.
        onSessionExpired?.let { cb -> mainHandler.post { cb() } }
    }

    fun saveAccountTokens(
        accessToken: String,
        refreshToken: String?,
        email: String? = null,
        accountId: String? = null
    ) {
        // When the policy reports a different account than the one saved in prefs, the old device
        // binding is dropped before the new identity is written.
        if (AccountSessionPolicy.shouldClearDeviceOnAccountChange(
                prefs.accountId(),
                prefs.accountEmail(),
                accountId,
                email
            )
        ) {
            clearDeviceBinding()
        }
        prefs.setAuthType("account")
        prefs.setAccountEmail(email)
        prefs.setAccountId(accountId)
        secrets.setAccessToken(accessToken)
        secrets.setRefreshToken(refreshToken)
    }

    fun clearDeviceBinding() = secrets.clearDeviceBinding()

    fun saveDevice(deviceId: String, deviceName: String, wgPrivateKey: String, wgPublicKey: String) {
        secrets.setDeviceId(deviceId)
        secrets.setDeviceName(deviceName)
        secrets.setWgPrivateKey(wgPrivateKey)
        secrets.setWgPublicKey(wgPublicKey)
    }

    fun saveFamilySession(
        deviceToken: String,
        deviceId: String,
        deviceName: String,
        wgPrivateKey: String,
        wgPublicKey: String,
        memberLabel: String?
    ) {
        // A family session replaces any earlier binding, and email and account id are nulled
        // because this mode has none.
        clearDeviceBinding()
        prefs.setAuthType("family")
        prefs.setAccountEmail(null)
        prefs.setAccountId(null)
        secrets.setAccessToken(deviceToken)
        secrets.setRefreshToken(null)
        secrets.setDeviceId(deviceId)
        secrets.setDeviceName(deviceName)
        secrets.setWgPrivateKey(wgPrivateKey)
        secrets.setWgPublicKey(wgPublicKey)
        secrets.setMemberLabel(memberLabel)
    }

    /**
     * Device fields are kept, and account email and id stay in prefs, where saveAccountTokens
     * compares them against the next login.
     */
    fun clearAccountSessionPreservingDevice() {
        secrets.clearAccountTokens()
        prefs.setAuthType("none")
    }

    fun clear() {
        secrets.clear()
        prefs.setAuthType("none")
        prefs.setAccountEmail(null)
        prefs.setAccountId(null)
    }
}
