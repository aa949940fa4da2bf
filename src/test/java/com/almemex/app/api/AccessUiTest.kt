/*
 * Checks how AccessUi turns account data and API errors into a Kind, the status texts, the premium
 * action, the connect error strings and the short ISO date form. Each test builds inputs by hand
 * and compares the results with literal strings or string resources.
 */
package com.almemex.app.api

import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.api.AccessUi.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AccessUiTest {
    private val ctx get() = Host.app

    /**
     * Keeps the id and email fixed and varies only the access value, trial status, trial end,
     * bytes used, GB limit and paid expiry.
     */
    private fun me(access: String, trial: String? = null, ends: String? = null, used: Long? = null, limitGb: Int? = null, expires: String? = null) =
        AccountInfo("acc-1", "a@b.example", null, access, trial, ends, used, limitGb, false, null, expires)

    @Test
    fun paidAndTrialAccessWinOverTheTrialStatusWhichOtherwiseMeansExpired() {
        // Access is matched after trimming and without regard to case. "none" with any trial
        // status maps to Expired, while "none" with no trial status, or an empty value, maps to
        // Free. A value that is not recognised maps to Unknown.
        val cases = mapOf(
            me("active_paid", "expired") to Kind.Premium,
            me(" ACTIVE_TRIAL ", "expired") to Kind.Trial,
            me("none", "expired") to Kind.Expired,
            me("none", "active") to Kind.Expired,
            me("none", "pending") to Kind.Expired,
            me("") to Kind.Free,
            me("None") to Kind.Free,
            me("legacy") to Kind.Unknown,
        )
        cases.forEach { (account, kind) -> assertEquals(account.toString(), kind, AccessUi.kindFromAccount(account)) }
        // An Unknown account gets the generic status title and offers no premium action.
        val unknown = AccessUi.fromAccount(ctx, me("legacy"))
        assertEquals(ctx.getString(R.string.access_status_unknown), unknown.title)
        assertFalse(unknown.openPremium)
    }

    @Test
    fun detailsTellTheEndAndTheTrafficLeft() {
        val gb = 1024L * 1024 * 1024
        // With 2 GB used of a 5 GB limit the detail reads 3.0 GB left, and the end time is cut to
        // minutes and labelled UTC.
        assertEquals("Trial ends 2025-03-04 05:06 UTC\n3.0 GB left of 5 GB",
            AccessUi.fromAccount(ctx, me("active_trial", "active", "2025-03-04T05:06:07Z", 2 * gb, 5)).detail)
        // No trial end: the paid expiry stands in; usage past the limit leaves nothing.
        assertEquals("Trial ends 2025-05-01 00:00 UTC\n0.0 GB left of 5 GB",
            AccessUi.fromAccount(ctx, me("active_trial", used = 6 * gb, limitGb = 5, expires = "2025-05-01T00:00:00Z")).detail)
        // With no end time at all, only the traffic line is shown.
        assertEquals("0.5 GB left of 1 GB", AccessUi.fromAccount(ctx, me("active_trial", used = gb / 2, limitGb = 1)).detail)
        // A zero limit with zero usage gives no detail line.
        assertNull(AccessUi.fromAccount(ctx, me("active_trial", used = 0, limitGb = 0)).detail)

        // An expired trial shows its end time as past and offers premium.
        val expired = AccessUi.fromAccount(ctx, me("none", "expired", "2025-03-04T05:06:07Z"))
        assertEquals("Trial ended 2025-03-04 05:06 UTC", expired.detail)
        assertTrue(expired.openPremium)
        // Without an end time, the expired detail falls back to the hint resource.
        assertEquals(ctx.getString(R.string.access_expired_hint), AccessUi.fromAccount(ctx, me("none", "cancelled")).detail)
        // A paid account shows its expiry and has no action button.
        val premium = AccessUi.fromAccount(ctx, me("active_paid", expires = "2026-01-01T10:20:30Z"))
        assertEquals("Valid until 2026-01-01 10:20 UTC", premium.detail)
        assertNull(premium.actionLabel)
    }

    @Test
    fun serverListErrorsMapToSignInPremiumOrNetwork() {
        // No error means no status to show.
        assertNull(AccessUi.fromServersError(ctx, null))
        // A 401 or the session_expired code asks for sign-in, 403 and 409 mean expired, and other
        // statuses or an IOException mean a network problem.
        val kinds = mapOf(
            ApiException(401, "unauthorized", null) to Kind.AuthRequired,
            ApiException(400, "session_expired", null) to Kind.AuthRequired,
            ApiException(403, "forbidden", null) to Kind.Expired,
            ApiException(409, "trial_already_used", null) to Kind.Expired,
            ApiException(500, "http_500", null) to Kind.Network,
            IOException("refused") to Kind.Network,
        )
        kinds.forEach { (e, kind) -> assertEquals(e.toString(), kind, AccessUi.fromServersError(ctx, e)!!.kind) }
        // Only the entitlement case opens premium, with the get-premium label. An auth error does
        // not.
        val premium = AccessUi.fromServersError(ctx, ApiException(403, "entitlement_required", null))!!
        assertTrue(premium.openPremium)
        assertEquals(ctx.getString(R.string.access_action_get_premium), premium.actionLabel)
        assertFalse(AccessUi.fromServersError(ctx, ApiException(401, "unauthorized", null))!!.openPremium)
    }

    @Test
    fun connectMessagesFollowTheCodeThenTheStatus() {
        // The code is checked before the status. For example, 409 with "trial_device_used" maps to
        // the entitlement message, and any 401 maps to session expired whatever its code.
        val messages = mapOf(
            ApiException(401, "whatever", null) to R.string.error_session_expired,
            ApiException(400, "session_expired", null) to R.string.error_session_expired,
            ApiException(403, "premium_required", null) to R.string.error_premium_required,
            ApiException(409, "trial_device_used", null) to R.string.error_entitlement_required,
            ApiException(403, "forbidden", null) to R.string.error_entitlement_required,
            ApiException(400, "blocked", null) to R.string.error_device_blocked,
            ApiException(410, "revoked", null) to R.string.error_device_revoked,
            ApiException(429, "device_limit", null) to R.string.error_device_limit,
            ApiException(500, "http_500", null) to R.string.unknown_error,
        )
        messages.forEach { (e, id) -> assertEquals(e.code, ctx.getString(id), AccessUi.connectErrorMessage(ctx, e)) }
    }

    @Test
    fun formatIsoKeepsDateAndMinutesOnly() {
        // The input is trimmed and the seconds, fraction and offset are dropped. The clock digits
        // stay as written.
        assertEquals("2025-01-02 03:04 UTC", AccessUi.formatIso(" 2025-01-02T03:04:05.123+03:00 "))
        // A value with only a date, or with a space instead of "T", comes back trimmed and
        // otherwise unchanged.
        assertEquals("2025-01-02", AccessUi.formatIso(" 2025-01-02 "))
        assertEquals("2025-01-02 03:04:05", AccessUi.formatIso("2025-01-02 03:04:05"))
    }
}
