/*
 * Typed getters and setters over one private SharedPreferences file holding connection, account
 * and UI settings. Each getter supplies its own default when the key is absent. Each setter writes
 * with `apply()`, which updates the in-memory value at once and saves to disk in the background.
 * Nullable setters remove the key instead of storing null, so the matching getter returns null
 * again. The notice key is meant to be read once through its consume method, which clears it.
 */
package com.almemex.app.storage

import android.content.Context

class AppPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("atm_settings", Context.MODE_PRIVATE)
    /**
     * A stored value that is missing or blank after trimming falls back to `DEFAULT_BASE_URL`.
     */
    fun baseUrl(): String = prefs.getString(KEY_API_BASE_URL, null)?.trim()?.trimEnd(*charArrayOf()).orEmpty().ifEmpty { DEFAULT_BASE_URL }
    fun setBaseUrl(value: String) = prefs.edit().putString(KEY_API_BASE_URL, value.trim().trimEnd(*charArrayOf())).apply()
    /**
     * The elvis fallback only covers a null result; a stored empty string is returned as is.
     */
    fun mode(): String = prefs.getString(KEY_VPN_MODE, MODE_MANUAL) ?: MODE_MANUAL
    fun setMode(mode: String) = prefs.edit().putString(KEY_VPN_MODE, mode).apply()
    /**
     * Entries are trimmed and empty ones dropped only when read. The setter stores the set
     * unchanged, so raw values stay on disk.
     */
    fun trustedSsids(): Set<String> = prefs.getStringSet(KEY_TRUSTED_SSIDS, emptySet())?.map { it.trim().trim(*charArrayOf()) }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
    fun setTrustedSsids(ssids: Set<String>) = prefs.edit().putStringSet(KEY_TRUSTED_SSIDS, ssids).apply()
    fun autoConnectMobile(): Boolean = prefs.getBoolean(KEY_AUTO_MOBILE, false)
    fun setAutoConnectMobile(value: Boolean) = prefs.edit().putBoolean(KEY_AUTO_MOBILE, value).apply()
    fun easyMode(): Boolean = prefs.getBoolean(KEY_EASY_MODE, false)
    fun setEasyMode(value: Boolean) = prefs.edit().putBoolean(KEY_EASY_MODE, value).apply()
    fun authType(): String = prefs.getString(KEY_AUTH_TYPE, AUTH_NONE) ?: AUTH_NONE
    fun setAuthType(value: String) = prefs.edit().putString(KEY_AUTH_TYPE, value).apply()

    fun selectedServerId(): String? = prefs.getString(KEY_SELECTED_SERVER, null)
    /**
     * Passing null removes the key, which clears the selection rather than saving an empty id.
     */
    fun setSelectedServerId(value: String?) {
        if (value == null) prefs.edit().remove(KEY_SELECTED_SERVER).apply()
        else prefs.edit().putString(KEY_SELECTED_SERVER, value).apply()
    }

    /** True once the location hint has been shown. */
    fun locationHintShown(): Boolean = prefs.getBoolean(KEY_LOCATION_HINT_SHOWN, false)
    fun setLocationHintShown(value: Boolean) = prefs.edit().putBoolean(KEY_LOCATION_HINT_SHOWN, value).apply()

    /** Pending device entitlement notice key; read once via [consumeDeviceEntitlementNoticeKey]. */
    fun deviceEntitlementNoticeKey(): String? = prefs.getString(KEY_DEVICE_NOTICE, null)

    fun setDeviceEntitlementNoticeKey(value: String?) {
        if (value == null) {
            prefs.edit().remove(KEY_DEVICE_NOTICE).apply()
        } else {
            prefs.edit().putString(KEY_DEVICE_NOTICE, value).apply()
        }
    }

    /**
     * Returns the pending key and clears it, so a second call returns null until a new key is set.
     */
    fun consumeDeviceEntitlementNoticeKey(): String? =
        deviceEntitlementNoticeKey()?.also { setDeviceEntitlementNoticeKey(null) }

    /** App display language: [LANG_SYSTEM], [LANG_EN], or [LANG_RU]. */
    fun language(): String = prefs.getString(KEY_LANGUAGE, LANG_SYSTEM) ?: LANG_SYSTEM
    fun setLanguage(value: String) = prefs.edit().putString(KEY_LANGUAGE, value).apply()

    /** Signed-in account email, stored trimmed and lowercased. */
    fun accountEmail(): String? = prefs.getString(KEY_ACCOUNT_EMAIL, null)
    /**
     * Null or blank input removes the key. Otherwise the email is trimmed and lowercased before
     * saving.
     */
    fun setAccountEmail(value: String?) {
        if (value.isNullOrBlank()) prefs.edit().remove(KEY_ACCOUNT_EMAIL).apply()
        else prefs.edit().putString(KEY_ACCOUNT_EMAIL, value.trim().lowercase()).apply()
    }

    /** Backend user id for the signed-in account. */
    fun accountId(): String? = prefs.getString(KEY_ACCOUNT_ID, null)
    /**
     * The id is trimmed but, unlike the email, not lowercased. Null or blank input removes the
     * key.
     */
    fun setAccountId(value: String?) {
        if (value.isNullOrBlank()) prefs.edit().remove(KEY_ACCOUNT_ID).apply()
        else prefs.edit().putString(KEY_ACCOUNT_ID, value.trim()).apply()
    }

    companion object {
        val DEFAULT_BASE_URL = "https://vpn-api.example"
        /**
         * `setMode` stores one of these values; `mode()` returns `MODE_MANUAL` when none is
         * stored.
         */
        const val MODE_MANUAL = "manual"; const val MODE_ALWAYS = "always"; const val MODE_SMART = "smart"
        /**
         * `authType()` returns `AUTH_NONE` until `setAuthType` stores one of the other values.
         */
        const val AUTH_NONE = "none"; const val AUTH_ACCOUNT = "account"; const val AUTH_FAMILY = "family"
        const val NOTICE_DEVICE_LIMIT = "device_limit"
        const val LANG_SYSTEM = "system"; const val LANG_EN = ""; const val LANG_RU = ""
        private const val KEY_API_BASE_URL = "api_base_url"; private const val KEY_VPN_MODE = ""; private const val KEY_TRUSTED_SSIDS = "trusted_ssids"; private const val KEY_AUTO_MOBILE = "auto_connect_mobile"; private const val KEY_EASY_MODE = "easy_mode"; private const val KEY_AUTH_TYPE = "auth_type"; private const val KEY_SELECTED_SERVER = "selected_server"; private const val KEY_LOCATION_HINT_SHOWN = "location_hint_shown"; private const val KEY_LANGUAGE = "app_language"; private const val KEY_ACCOUNT_EMAIL = "account_email"; private const val KEY_ACCOUNT_ID = "account_id"; private const val KEY_DEVICE_NOTICE = "device_entitlement_notice_key"
    }
}
