package com.almemex.app.ui

import com.almemex.app.api.Api
import com.almemex.app.api.Server

/**
 * Lists the servers, wrapping any failure in the [Result].
 */
internal suspend fun MainActivity.listServersResult(): Result<List<Server>> =
    runCatching { Api.client(this).listServers() }
