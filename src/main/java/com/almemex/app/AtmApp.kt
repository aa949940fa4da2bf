/*
 * Sets up process-wide state at launch (session storage, saved UI language, notification channel)
 * and hooks the backend's always-on start to the watchdog service.
 */
package com.almemex.app

import android.app.Application
import android.content.Intent
import com.almemex.app.mode.WatchdogService
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.SessionManager
import com.wireguard.android.backend.GoBackend

class AtmApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionManager.init(this)
        LocaleHelper.applyFromPrefs(AppPrefs(this))
        Notifications.ensureChannel(this)
        GoBackend.setAlwaysOnCallback {
            // The watchdog starts only in "always" mode with an existing session, and any failure
            // to start it is swallowed.
            if (AppPrefs(this).mode() == "always" && SessionManager.hasSession()) {
                runCatching {
                    startService(Intent(this, WatchdogService::class.java))
                }
            }
        }
    }
}
