/*
 * Exercises connecting from the home screen against an ApiStub that is given the default server
 * list. Tests sign in through SignedIn and tap the medallion to toggle the tunnel. They then check
 * TunnelController, the home views, toasts, dialogs and the server's view of the account. A second
 * ApiClient built on the Tokens provider acts as another phone on the same account. The last test
 * checks which bootstrap snapshot BootstrapResolver keeps after a connect.
 */
package com.almemex.app.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.SignedIn
import com.almemex.app.api.Api
import com.almemex.app.api.ApiClient
import com.almemex.app.api.AuthResult
import com.almemex.app.api.SessionProvider
import com.almemex.app.storage.BootstrapResolver
import com.almemex.app.storage.SessionManager
import com.almemex.app.wg.TunnelController
import com.almemex.stubs.ApiStub
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val stub = ApiStub.start(0, 1, *ApiStub.DEFAULT_SERVERS)

    @Before
    fun host() = Host.prepare(stub.baseUrl())

    @After
    fun stop() {
        SignedIn.reset()
        stub.stop()
    }

    /**
     * Reads a TextView's current text as a String. This throws if the id is not in the current
     * layout.
     */
    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun firstConnectStartsTheTrialAndHomeFollowsTheTunnel() {
        val main = SignedIn.launch("first@example.com")
        // The first tap connects. No toast means no error was shown, and the server now reports
        // the account as active_trial.
        SignedIn.tapMedallion(main)
        SignedIn.settle()
        assertTrue(TunnelController.isUp)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("active_trial", Api.client(main).getMe().access)
        assertEquals(main.getString(R.string.status_connected), text(main, R.id.tvStatus))
        // The duration shows as two groups of two digits.
        assertTrue(text(main, R.id.tvDuration).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(main.findViewById<View>(R.id.tvDuration).isShown)
        // With the tunnel up, all three chips read on.
        for (chip in listOf(R.id.tvKill, R.id.tvDns, R.id.tvIpv6)) assertEquals(main.getString(R.string.chip_on), text(main, chip))

        // A second tap disconnects and resets the status, duration and chips.
        SignedIn.tapMedallion(main)
        SignedIn.settle()
        assertFalse(TunnelController.isUp)
        assertEquals(main.getString(R.string.status_not_protected), text(main, R.id.tvStatus))
        assertFalse(main.findViewById<View>(R.id.tvDuration).isShown)
        assertEquals(main.getString(R.string.chip_off), text(main, R.id.tvKill))
    }

    @Test
    fun theChosenLocationIsTheNodeTheTunnelGets() {
        val main = SignedIn.launch("pick@example.com")
        main.openTab(R.id.nav_locations)
        // The stand-in's least loaded server is Amsterdam; Frankfurt is the user's choice.
        Host.waitFor { main.findViewById<RecyclerView>(R.id.rvServers)?.adapter?.itemCount == 4 }
        // The Frankfurt row is found among the laid-out children, so it must be on screen when the
        // list fills.
        val list = main.findViewById<RecyclerView>(R.id.rvServers)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvServerName).text == "Frankfurt" }.performClick()
        main.openTab(R.id.nav_home)
        // The home screen must show the chosen location before the connect.
        Host.waitFor { main.findViewById<TextView>(R.id.tvLocation)?.text == "Frankfurt" }
        SignedIn.tapMedallion(main)
        SignedIn.settle()
        // The server's config for this device names de-1, the node the test expects for Frankfurt.
        val config = Api.client(main).getVpnConfig(SessionManager.deviceId()!!)
        assertEquals("de-1", config.nodeId)
        // Reads TunnelController's static backend field by reflection, so renaming that field or
        // making it non-static breaks this line. The peer keys that backend reports must be
        // exactly the single profile's public key.
        val backend = TunnelController::class.java.getDeclaredField("backend").apply { isAccessible = true }.get(null) as GoBackend
        val peers = backend.getStatistics(TunnelController.tunnel).peers().map { it.toBase64() }
        assertEquals(listOf(config.profiles!!.single().publicKey), peers)
    }

    private fun dialogText() = Host.screenText(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun connectErrorsReachTheScreen() {
        // Another phone holds this account's only device slot: no device is registered here.
        val account = SignedIn.register("full@example.com")
        // This ApiClient acts as another phone. Registering a device there takes the account's
        // only slot before this app opens.
        ApiClient({ stub.baseUrl() }, Tokens(account)).createDevice("Phone", "android", KeyPair().publicKey.toBase64())
        // Opens without waiting for a device, since none can be registered.
        val full = SignedIn.open(account, waitForDevice = false)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == full.getString(R.string.error_device_limit_account_ok) }
        // Connecting with no local device shows error_no_local_device.
        SignedIn.tapMedallion(full)
        SignedIn.settle()
        assertEquals(full.getString(R.string.error_no_local_device), ShadowToast.getTextOfLatestToast())

        // This device's key already had a trial under another account.
        val main = SignedIn.launch("second@example.com")
        // A different account registers a device with this phone's public key and starts a trial
        // on it. The server then treats this key's trial as used.
        val before = ApiClient({ stub.baseUrl() }, Tokens(SignedIn.register("before@example.com")))
        before.startTrial(before.createDevice("Same phone", "android", SessionManager.wgPublicKey()!!).id)
        SignedIn.tapMedallion(main)
        SignedIn.settle()
        assertTrue(dialogText().contains(main.getString(R.string.error_entitlement_required)))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PremiumFragment }
        // Once the account is paid, this device connects.
        stub.markPaid("second@example.com")
        main.openTab(R.id.nav_home)
        // Waits for the home view before tapping.
        Host.waitFor { main.findViewById<View>(R.id.medallion) != null }
        SignedIn.tapMedallion(main)
        SignedIn.settle()
        assertTrue(TunnelController.isUp)
        // Turns the tunnel off again before the next account's launch.
        SignedIn.tapMedallion(main)

        // A device revoked from the devices list.
        val revoked = SignedIn.launch("third@example.com")
        // The device is deleted at the server while the app still holds its id.
        Api.client(revoked).deleteDevice(SessionManager.deviceId()!!)
        SignedIn.tapMedallion(revoked)
        SignedIn.settle()
        assertTrue(dialogText().contains(revoked.getString(R.string.error_device_revoked)))
        assertFalse(TunnelController.isUp)
    }

    @Test
    fun aConnectCachesTheStandInsSnapshotButNoExpiredOrReplayedOne() {
        val main = SignedIn.launch("boot@example.com")
        // Forces a fresh connect. If the tunnel is up, the first tap takes it down, and the next
        // tap brings it up.
        fun reconnect() {
            if (TunnelController.isUp) SignedIn.tapMedallion(main)
            SignedIn.tapMedallion(main)
            SignedIn.settle()
            assertTrue(TunnelController.isUp)
        }
        // The issue time is in seconds, eight days in the past. The snapshot from this connect
        // must not be cached.
        stub.issueBootstrapAt(System.currentTimeMillis() / 1000 - 8 * 86_400)
        reconnect()
        assertNull(BootstrapResolver.cached(main))

        // With null passed, the snapshot from the next connect is cached.
        stub.issueBootstrapAt(null)
        reconnect()
        val cached = BootstrapResolver.cached(main)!!
        assertEquals(stub.baseUrl(), cached.apiPrimary)
        assertEquals(2, cached.endpoints.size)
        // Unsigned: no API host comes from it.
        assertEquals(emptyList<String>(), BootstrapResolver.apiHostCandidates(main))

        // The snapshot is reissued with the cached issuedAt. The cache must still equal the
        // earlier snapshot, so a replay does not replace it.
        stub.issueBootstrapAt(cached.issuedAt)
        reconnect()
        assertEquals(cached, BootstrapResolver.cached(main))
    }

    /** A second client's session, as another phone signed in to [auth]'s account holds it. */
    private class Tokens(auth: AuthResult) : SessionProvider {
        /**
         * Starts from the registered access token and keeps any token the client saves. With no
         * refresh token, a refused token cannot be renewed.
         */
        private var access: String? = auth.accessToken
        override fun accessToken() = access
        override fun refreshToken(): String? = null
        override fun saveTokens(accessToken: String, refreshToken: String?) {
            access = accessToken
        }
        /**
         * Auth failures are ignored here.
         */
        override fun onAuthFailed() = Unit
    }
}
