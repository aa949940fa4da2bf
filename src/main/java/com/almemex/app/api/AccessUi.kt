/*
 * Turns account data and API errors into Snapshot values: a status kind, a localized title, an
 * optional detail and action label, and whether the UI should offer premium. fromAccount first
 * classifies the account through kindFromAccount and then builds the text for that kind.
 * fromServersError and connectErrorMessage map an ApiException's status and code strings to states
 * or messages, falling back to network or unknown. formatIso and remainingTrafficLine shape dates
 * and trial traffic for the detail text.
 */
package com.almemex.app.api

import android.content.Context
import com.almemex.app.R

/**
 * Maps API access payloads into user-facing access states (free / trial / premium / expired / auth).
 */
object AccessUi {
    /**
     * Network and AuthRequired come only from error mapping, because kindFromAccount never returns
     * them.
     */
    enum class Kind {
        Free,
        Trial,
        Premium,
        Expired,
        AuthRequired,
        Network,
        Unknown,
    }

    /**
     * openPremium is true exactly where the get-premium action label is set; every other state
     * leaves both off.
     */
    data class Snapshot(
        val kind: Kind,
        val title: String,
        val detail: String?,
        val actionLabel: String?,
        val openPremium: Boolean,
    )

    fun fromAccount(context: Context, me: AccountInfo): Snapshot {
        val kind = kindFromAccount(me)
        return when (kind) {
            Kind.Premium ->
                Snapshot(
                    kind = kind,
                    title = context.getString(R.string.access_status_premium),
                    detail =
                        me.expiresAt?.let {
                            context.getString(R.string.access_expires_at, formatIso(it))
                        },
                    actionLabel = null,
                    openPremium = false,
                )
            Kind.Trial -> {
                // The trial end falls back to the general expiry date when the account has no
                // trial end.
                val end = me.trialEndsAt ?: me.expiresAt
                val traffic = remainingTrafficLine(context, me)
                // The date and traffic lines are joined by a newline only when both exist; if
                // neither exists, detail becomes null rather than an empty string.
                val detail =
                    buildString {
                        if (end != null) {
                            append(context.getString(R.string.access_trial_ends_at, formatIso(end)))
                        }
                        if (traffic != null) {
                            if (isNotEmpty()) append('\n')
                            append(traffic)
                        }
                    }.ifBlank { null }
                Snapshot(
                    kind = kind,
                    title = context.getString(R.string.access_status_trial),
                    detail = detail,
                    actionLabel = null,
                    openPremium = false,
                )
            }
            Kind.Expired ->
                Snapshot(
                    kind = kind,
                    title = context.getString(R.string.access_status_expired),
                    detail =
                        me.trialEndsAt?.let {
                            context.getString(R.string.access_trial_ended_at, formatIso(it))
                        } ?: context.getString(R.string.access_expired_hint),
                    actionLabel = context.getString(R.string.access_action_get_premium),
                    openPremium = true,
                )
            Kind.Free ->
                Snapshot(
                    kind = kind,
                    title = context.getString(R.string.access_status_free),
                    detail = context.getString(R.string.access_free_hint),
                    actionLabel = context.getString(R.string.access_action_get_premium),
                    openPremium = true,
                )
            else ->
                Snapshot(
                    kind = Kind.Unknown,
                    title = context.getString(R.string.access_status_unknown),
                    detail = null,
                    actionLabel = null,
                    openPremium = false,
                )
        }
    }

    fun kindFromAccount(me: AccountInfo): Kind {
        val access = me.access.trim()
        val trialStatus = me.trialStatus?.trim().orEmpty()
        // Order matters: the access value wins over trial status, so a paid account with an
        // expired trial is Premium. Any non-empty trialStatus other than "active" means Expired.
        // Access "none" with trialStatus "active" is also Expired, and empty access with no trial
        // status is Free. An unrecognised access value with an active or missing trial status is
        // Unknown.
        return when {
            access.equals("active_paid", ignoreCase = true) -> Kind.Premium
            access.equals("active_trial", ignoreCase = true) -> Kind.Trial
            trialStatus.equals("expired", ignoreCase = true) -> Kind.Expired
            trialStatus.isNotEmpty() && !trialStatus.equals("active", ignoreCase = true) ->
                Kind.Expired
            access.isEmpty() || access.equals("none", ignoreCase = true) ->
                if (trialStatus.isEmpty()) Kind.Free else Kind.Expired
            else -> Kind.Unknown
        }
    }

    fun fromServersError(context: Context, error: Throwable?): Snapshot? {
        if (error == null) return null
        if (error is ApiException) {
            // A 401 or session_expired is checked first, so it wins over the entitlement codes.
            // Any other ApiException falls through to the Network snapshot, as any non-API
            // throwable does.
            when {
                error.status == 401 || error.code == "session_expired" ->
                    return Snapshot(
                        kind = Kind.AuthRequired,
                        title = context.getString(R.string.locations_auth_required),
                        detail = context.getString(R.string.error_session_expired),
                        actionLabel = null,
                        openPremium = false,
                    )
                error.code == "entitlement_required" ||
                    error.code == "trial_already_used" ||
                    error.code == "trial_device_used" ||
                    error.code == "premium_required" ||
                    error.status == 403 ->
                    return Snapshot(
                        kind = Kind.Expired,
                        title = context.getString(R.string.locations_entitlement_required),
                        detail = context.getString(R.string.access_expired_hint),
                        actionLabel = context.getString(R.string.access_action_get_premium),
                        openPremium = true,
                    )
            }
        }
        return Snapshot(
            kind = Kind.Network,
            title = context.getString(R.string.locations_load_error),
            detail = context.getString(R.string.error_network),
            actionLabel = null,
            openPremium = false,
        )
    }

    fun connectErrorMessage(context: Context, e: ApiException): String {
        // Unlike fromServersError, premium_required gets its own message here, and the device
        // codes blocked, revoked and device_limit are told apart; anything else gets the generic
        // unknown error.
        return when {
            e.status == 401 || e.code == "session_expired" ->
                context.getString(R.string.error_session_expired)
            e.code == "premium_required" ->
                context.getString(R.string.error_premium_required)
            e.code == "trial_already_used" ||
                e.code == "trial_device_used" ||
                e.code == "entitlement_required" ||
                e.status == 403 ->
                context.getString(R.string.error_entitlement_required)
            e.code == "blocked" -> context.getString(R.string.error_device_blocked)
            e.code == "revoked" -> context.getString(R.string.error_device_revoked)
            e.code == "device_limit" -> context.getString(R.string.error_device_limit)
            else -> context.getString(R.string.unknown_error)
        }
    }

    private fun remainingTrafficLine(context: Context, me: AccountInfo): String? {
        // A missing usage or limit field, or a limit of zero or less, drops the traffic line.
        val used = me.trialBytesUsed ?: return null
        val limitGb = me.trialUsageLimitGb ?: return null
        if (limitGb <= 0) return null
        // The limit counts GiB of 1024³ bytes, and the remaining amount is clamped at zero. For
        // example, a limit of 5 with 2,147,483,648 bytes used gives 3.0 GiB remaining.
        val totalBytes = limitGb * 1024.0 * 1024.0 * 1024.0
        val remaining = (totalBytes - used).coerceAtLeast(0.0)
        val remainingGb = remaining / (1024.0 * 1024.0 * 1024.0)
        return context.getString(
            R.string.access_traffic_remaining_gb,
            String.format("%.1f", remainingGb),
            limitGb.toString(),
        )
    }

    fun formatIso(iso: String): String {
        val trimmed = iso.trim()
        // A string of at least 16 characters with 'T' at index 10 keeps its date and hh:mm, so
        // yyyy-MM-ddTHH:mm:ss becomes "yyyy-MM-dd HH:mm UTC". Seconds and any offset are dropped,
        // and the UTC label is appended without converting the time. Shorter strings, and strings
        // in other shapes, come back trimmed.
        if (trimmed.length < 16) return trimmed
        if (trimmed[10] == 'T') {
            val t = trimmed.substring(0, 16).replace('T', ' ')
            return "$t UTC"
        }
        return trimmed
    }
}
