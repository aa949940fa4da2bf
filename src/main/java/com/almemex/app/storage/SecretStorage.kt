package com.almemex.app.storage

import android.content.Context

/**
 * Encrypted-at-rest storage for credentials and device-binding data.
 *
 * The master key is released only by Android Keystore/TEE policy. Every
 * secret is AES-GCM encrypted with random IV and a 128-bit auth tag.
 */
class SecretStorage(context: Context) {
    private val prefs = context.getSharedPreferences("atm_secrets", Context.MODE_PRIVATE)

    private fun put(
        key: String,
        value: String?,
    ) {
        if (value == null) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, KeystoreCipher.encrypt(value)).apply()
        }
    }

    private fun get(key: String): String? {
        val blob = prefs.getString(key, null) ?: return null
        return try {
            KeystoreCipher.decrypt(blob)
        } catch (_: Exception) {
            // Key changed or blob damaged: treat the value as absent.
            null
        }
    }

    fun accessToken(): String? = get(KEY_ACCESS_TOKEN)

    fun setAccessToken(value: String?) = put(KEY_ACCESS_TOKEN, value)

    fun refreshToken(): String? = get(KEY_REFRESH_TOKEN)

    fun setRefreshToken(value: String?) = put(KEY_REFRESH_TOKEN, value)

    fun deviceId(): String? = get(KEY_DEVICE_ID)

    fun setDeviceId(value: String?) = put(KEY_DEVICE_ID, value)

    fun deviceName(): String? = get(KEY_DEVICE_NAME)

    fun setDeviceName(value: String?) = put(KEY_DEVICE_NAME, value)

    fun wgPrivateKey(): String? = get(KEY_WG_PRIVATE)

    fun setWgPrivateKey(value: String?) = put(KEY_WG_PRIVATE, value)

    fun wgPublicKey(): String? = get(KEY_WG_PUBLIC)

    fun setWgPublicKey(value: String?) = put(KEY_WG_PUBLIC, value)

    fun memberLabel(): String? = get(KEY_MEMBER_LABEL)

    fun setMemberLabel(value: String?) = put(KEY_MEMBER_LABEL, value)

    /** Removes all device-bound values; account tokens stay. */
    fun clearDeviceBinding() {
        prefs
            .edit()
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_NAME)
            .remove(KEY_WG_PRIVATE)
            .remove(KEY_WG_PUBLIC)
            .remove(KEY_MEMBER_LABEL)
            .commit()
    }

    /** Removes the account tokens; the device binding stays. */
    fun clearAccountTokens() {
        prefs
            .edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .commit()
    }

    /** Full reset: removes every stored value. */
    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_WG_PRIVATE = "wg_private"
        const val KEY_WG_PUBLIC = "wg_public"
        const val KEY_MEMBER_LABEL = "member_label"
    }
}
