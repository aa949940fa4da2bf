package com.almemex.app.ui

import com.almemex.app.R
import com.almemex.app.api.Api

/**
 * Builds the account e-mail and premium status as two lines, or a network error message on failure.
 */
internal suspend fun MainActivity.premiumLine(): String =
    runCatching {
        // Any exception, not only a network failure, ends up as the network error text.
        val me = Api.client(this).getMe()
        if (me.premiumActive) {
            me.email +
                "\n" + getString(
                    R.string.premium_active,
                    me.plan ?: "—",
                    me.expiresAt ?: "—"
                )
        } else {
            me.email + "\n" + getString(R.string.premium_inactive)
        }
    }.getOrElse { getString(R.string.error_network) }
