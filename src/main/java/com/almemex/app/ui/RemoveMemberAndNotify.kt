/*
 * Deletes a member on the IO dispatcher, then shows a removed or generic-error toast on the
 * caller's context.
 */
package com.almemex.app.ui

import com.almemex.app.R
import com.almemex.app.api.Api
import com.almemex.app.api.Member

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.removeMemberAndNotify(member: Member, onDone: () -> Unit) {
    val ok = withContext(Dispatchers.IO) {
        runCatching { Api.client(this@removeMemberAndNotify).deleteMember(member.id) }.isSuccess
    }
    toast(
        getString(
            if (ok) R.string.family_member_removed else R.string.unknown_error
        )
    )
    // onDone runs whether or not the deletion succeeded.
    onDone()
}
