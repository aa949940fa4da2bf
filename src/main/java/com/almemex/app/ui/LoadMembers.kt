/*
 * Loads members from the API on the IO dispatcher for the activity.
 */
package com.almemex.app.ui

import com.almemex.app.R
import com.almemex.app.api.Api
import com.almemex.app.api.Member

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadMembers(): List<Member> = withContext(Dispatchers.IO) {
    // Any failure, not only network ones, shows the network-error toast and yields an empty list.
    runCatching { Api.client(this@loadMembers).listMembers() }.getOrElse {
        toast(getString(R.string.error_network))
        emptyList()
    }
}
