package com.almemex.app.ui

import com.almemex.app.api.Api
import com.almemex.app.api.Invite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Best-effort removal of a cancelled invite; failures are ignored. */
private suspend fun MainActivity.deleteCancelledInvite(invite: Invite) {
    withContext(Dispatchers.IO) {
        // Any exception is swallowed, so callers never learn whether the invite was actually
        // deleted.
        runCatching { Api.client(this@deleteCancelledInvite).deleteInvite(invite.id) }
    }
}
