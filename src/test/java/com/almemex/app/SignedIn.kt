package com.almemex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import com.almemex.app.api.Api
import com.almemex.app.api.AuthResult
import com.almemex.app.storage.SessionManager
import com.almemex.app.ui.MainActivity
import com.almemex.app.updates.UpdateCoordinator
import com.almemex.app.wg.TunnelController
import com.almemex.app.wg.VpnManager
import java.time.Duration
import kotlinx.coroutines.job
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** A signed-in app on the API stand-in, joined as MainActivity joins it, and the clock its tunnel probe waits on. */
object SignedIn {
    /** Registers [email] at the stand-in, saves the session and opens the main screen, which registers this device. */
    fun launch(email: String) = open(register(email))

    fun register(email: String): AuthResult = Api.client(Host.app).register(email, "secret-pw")

    fun open(auth: AuthResult, waitForDevice: Boolean = true): MainActivity {
        // Checked just now: the automatic update check stays off the network.
        UpdateCoordinator.markChecked(Host.app)
        SessionManager.saveAccountTokens(auth.accessToken, auth.refreshToken, auth.email, auth.accountId)
        val main = Host.launch(Intent(Host.app, MainActivity::class.java)) as MainActivity
        // The public key is the last part of the device that is saved.
        if (waitForDevice) Host.waitFor { SessionManager.wgPublicKey() != null }
        return main
    }

    fun tapMedallion(main: MainActivity) {
        main.findViewById<View>(R.id.medallion).performClick()
    }

    /** Moves the clock until every connect (and bootstrap refresh) has finished, then shows what it posted to the screen. */
    fun settle() {
        Host.waitFor {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            VpnManager.scope.coroutineContext.job.children.none()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun reset() {
        TunnelController.disconnect(Host.app)
        settle()
        // Each test's clock starts again near zero; the reconnect backoff stamp must too.
        VpnManager::class.java.getDeclaredField("lastInProcessAttemptMs").apply { isAccessible = true }.setLong(null, 0L)
    }
}
