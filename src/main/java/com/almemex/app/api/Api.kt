package com.almemex.app.api

import android.content.Context
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.SessionManager

object Api {
    /**
     * The lambda defers reading the base URL instead of fixing it here.
     */
    fun client(context: Context): ApiClient =
        ApiClient({ AppPrefs(context).baseUrl() }, SessionManager)
}
