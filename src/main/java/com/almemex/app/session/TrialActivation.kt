/*
 * Decides whether a device may connect to the VPN, and may start a trial first, based on the
 * account's access and trial status. The pure `decide` function ranks the inputs.
 * `ensureReadyForConnect` validates the device id, fetches the account, asks `decide`, and for
 * `StartTrial` calls the trial endpoint and then fetches the account again to confirm access.
 * Device ids whose trial start was permanently refused are kept in an in-memory set. That set
 * lasts only as long as the process, so later calls skip the request and go straight to `Blocked`.
 */
package com.almemex.app.session

import com.almemex.app.api.ApiClient
import com.almemex.app.api.ApiException
import com.almemex.app.storage.SessionManager
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException

/** Decides whether VPN access is allowed or a trial has to be started first. */
object TrialActivation {
    /**
     * Access values are compared after trimming and ignoring case, so " Active_Paid " counts as
     * `ACCESS_ACTIVE_PAID`.
     */
    const val ACCESS_NONE = "none"
    const val ACCESS_ACTIVE_TRIAL = "active_trial"
    const val ACCESS_ACTIVE_PAID = "active_paid"

    /**
     * Backed by a ConcurrentHashMap, so lookups and adds from different threads need no extra
     * locking.
     */
    private val startDeniedDeviceIds =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    enum class Action {
        Proceed,
        StartTrial,
        Blocked,
        SkipFamilyDevice,
    }

    /**
     * Branch order matters. Family devices skip all checks, and existing access beats the denial
     * flag. The denial flag is checked before eligibility, so access "none" with a null trial
     * status and a remembered denial gives `Blocked`, not `StartTrial`.
     */
    fun decide(
        isFamilyDevice: Boolean,
        access: String?,
        trialStatus: String?,
        startPermanentlyDeniedForDevice: Boolean,
    ): Action =
        when {
            isFamilyDevice -> Action.SkipFamilyDevice
            isVpnAllowedAccess(access) -> Action.Proceed
            startPermanentlyDeniedForDevice -> Action.Blocked
            isEligibleForTrialStart(access, trialStatus) -> Action.StartTrial
            else -> Action.Blocked
        }

    /**
     * A null access becomes the empty string, so null or blank access is never allowed.
     */
    fun isVpnAllowedAccess(access: String?): Boolean {
        val normalized = access?.trim().orEmpty()
        return normalized.equals(ACCESS_ACTIVE_TRIAL, ignoreCase = true) ||
            normalized.equals(ACCESS_ACTIVE_PAID, ignoreCase = true)
    }

    /**
     * Only null, blank or "none" access passes the first check; any other value, such as an active
     * one, returns false. The trial status must then also be null or blank.
     */
    fun isEligibleForTrialStart(access: String?, trialStatus: String?): Boolean {
        val normalized = access?.trim().orEmpty()
        if (normalized.isNotEmpty() && !normalized.equals(ACCESS_NONE, ignoreCase = true)) {
            return false
        }
        return trialStatus.isNullOrBlank()
    }

    /**
     * These codes mean a retry on this device would be refused again, so the caller remembers the
     * device id.
     */
    fun isPermanentStartDenial(code: String?): Boolean {
        val normalized = code?.trim().orEmpty()
        return normalized.equals("trial_already_used", ignoreCase = true) ||
            normalized.equals("trial_device_used", ignoreCase = true) ||
            normalized.equals("already_paid", ignoreCase = true)
    }

    /** Starts a trial when the account shows no access, then requires an active entitlement. */
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun ensureReadyForConnect(api: ApiClient, deviceId: String) {
        // A blank id is rejected before any network call.
        if (deviceId.isBlank()) {
            throw ApiException(400, "invalid_device_id", "Device is not registered yet.")
        }
        val denied = deviceId in startDeniedDeviceIds
        val me = api.getMe()
        val action = decide(
            isFamilyDevice = SessionManager.isFamilyDevice(),
            access = me.access,
            trialStatus = me.trialStatus,
            startPermanentlyDeniedForDevice = denied,
        )
        when (action) {
            Action.Blocked -> throw entitlementRequired()
            Action.StartTrial -> {
                try {
                    api.startTrial(deviceId)
                } catch (error: ApiException) {
                    // A permanent denial is rethrown as a 403, keeping the server's message and
                    // code when they are not blank.
                    if (isPermanentStartDenial(error.code)) {
                        startDeniedDeviceIds.add(deviceId)
                        throw entitlementRequired(
                            message = error.message?.takeIf { it.isNotBlank() }
                                ?: "An active trial or paid subscription is required for VPN access.",
                            code = error.code?.takeIf { it.isNotBlank() } ?: "entitlement_required",
                        )
                    }
                    // Other API errors, such as temporary failures, propagate unchanged and leave
                    // the device eligible for another attempt.
                    throw error
                }
                // A successful start call is not trusted by itself; access must read as active on
                // a fresh fetch.
                if (!isVpnAllowedAccess(api.getMe().access)) {
                    throw entitlementRequired(
                        message =
                            "Trial could not be activated. An active trial or paid subscription " +
                                "is required for VPN access.",
                    )
                }
            }
            Action.Proceed, Action.SkipFamilyDevice -> Unit
        }
    }

    /**
     * Every entitlement failure here is reported with HTTP status 403.
     */
    private fun entitlementRequired(
        message: String = "An active trial or paid subscription is required for VPN access.",
        code: String = "entitlement_required",
    ): ApiException = ApiException(403, code, message)
}
