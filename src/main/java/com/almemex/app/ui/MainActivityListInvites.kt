package com.almemex.app.ui

import com.almemex.app.api.Api
import com.almemex.app.api.Invite

/**
 * Lists the invites, wrapping any failure in the [Result].
 */
internal suspend fun MainActivity.listInvitesResult(): Result<List<Invite>> =
    runCatching { Api.client(this).listInvites() }
