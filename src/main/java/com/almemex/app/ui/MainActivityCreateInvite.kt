package com.almemex.app.ui

import com.almemex.app.R
import com.almemex.app.api.Api
import com.almemex.app.api.Invite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates an invite with the given label via the API.
 * @return created [Invite] or null on failure.
 */
internal suspend fun MainActivity.createInviteOrNull(label: String): Invite? =
    runCatching { Api.client(this).createInvite(label) }.getOrNull()

/** Creates the invite off the main thread, shows its link dialog or an error toast, then calls [onDone]. */
internal suspend fun MainActivity.createInviteAndShow(label: String, onDone: () -> Unit) {
    // Only the API call runs on IO. The dialog or toast afterwards runs on the caller's context.
    val created = withContext(Dispatchers.IO) { createInviteOrNull(label) }
    if (created != null) {
        showInviteLinkDialog(created)
    } else {
        toast(getString(R.string.unknown_error))
    }
    // Runs whether or not the invite was created.
    onDone()
}
