/*
 * Fetches the current account through getMe and stores its email and id in prefs. It then
 * registers this device under a cleaned-up label and reports whether the device limit was hit. Any
 * failure is logged and counts as not at the limit.
 */
package com.almemex.app.ui

import android.os.Build
import android.util.Log

import com.almemex.app.api.Api
import com.almemex.app.api.ApiException
import com.almemex.app.session.AccountDeviceRegistrar
import com.almemex.app.storage.SessionManager

/** Maximum length of the device label sent to the registrar. */
private const val DEVICE_LABEL_MAX_LEN = 32

/** Refreshes the account identity and registers this device; returns whether the device limit was hit. */
internal fun MainActivity.refreshIdentityAndRegisterDevice(): Boolean = try {
    val api = Api.client(this)
    val me = api.getMe()
    prefs.setAccountEmail(me.email)
    prefs.setAccountId(me.id)
    Log.i("ATM_QA", "account_me id=${me.id} email=${me.email}")
    // Whitespace runs collapse to one space before trimming and cutting to 32 chars, so "Android
    // Acme\tX1 " becomes "Android Acme X1".
    val label = "Android ${Build.MANUFACTURER} ${Build.MODEL}"
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(DEVICE_LABEL_MAX_LEN)
    val limitReached = AccountDeviceRegistrar.tryRegister(api, label)
    val deviceId = SessionManager.deviceId()
    Log.i(
        "ATM_QA",
        "device_local id=${deviceId ?: "NONE"} limit=$limitReached",
    )
    limitReached
} catch (e: Throwable) {
    if (e is ApiException) {
        Log.w(
            "ATM_QA",
            "ensureAccountIdentityAndDevice failed status=${e.status} code=${e.code}",
        )
    } else {
        Log.w("ATM_QA", "ensureAccountIdentityAndDevice failed: ${e.javaClass.simpleName}")
    }
    // Returning false on error means callers cannot tell a failure from not reaching the limit.
    false
}
