/*
 * Drives the connection modes through MainActivity against an ApiStub under Robolectric. Each test
 * signs in through SignedIn and picks a mode with the mode buttons. It then fakes network changes
 * on the shadow ConnectivityManager, or builds and starts the watchdog and VPN services by hand.
 * After each step it checks TunnelController.isUp. Host is pointed at the stub before each test,
 * and SignedIn is reset before the stub stops after it.
 */
package com.almemex.app.mode

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.view.View
import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.SignedIn
import com.almemex.app.ui.MainActivity
import com.almemex.app.wg.AlmeMexService
import com.almemex.app.wg.TunnelController
import com.almemex.stubs.ApiStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class ModesTest {
    private val stub = ApiStub.start(0)

    @Before
    fun host() {
        Host.prepare(stub.baseUrl())
        // The phone has been on for a while: reconnects are not held back by the backoff.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    }

    @After
    fun stop() {
        SignedIn.reset()
        stub.stop()
    }

    private fun tap(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    /**
     * Reads the text of the newest dialog. This throws if no dialog has been shown, because
     * getLatestDialog is then null.
     */
    private fun dialogText() = Host.screenText(ShadowDialog.getLatestDialog().window!!.decorView)

    /** The active network becomes [transport] (on Wi-Fi named [ssid]); the tunnel comes up only if [connects]. */
    private fun networkChange(main: MainActivity, transport: Int, ssid: String?, connects: Boolean) {
        val cm = main.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        // Wi-Fi info is attached only when an SSID is given. A null ssid therefore models Wi-Fi
        // with no known name, which the test expects to connect like an untrusted network.
        if (ssid != null) shadowOf(caps).setTransportInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Every registered callback is told that the active network is available, as it would be
        // on a real change. The mode's monitor reacts to this.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // A connect can be awaited. A non-connect can only be shown by waiting a fixed second and
        // then checking that the tunnel is still down.
        if (connects) Host.waitFor { TunnelController.isUp } else Thread.sleep(1_000)
        SignedIn.settle()
        assertEquals(connects, TunnelController.isUp)
        // A tunnel that came up is tapped off, so each change starts from a down tunnel.
        if (connects) SignedIn.tapMedallion(main)
        SignedIn.settle()
        // Moves the clock six seconds on, so the following network change is not held back by the
        // reconnect backoff noted in host.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
    }

    @Test
    fun smartModeHintsOnceAndConnectsOnUntrustedWifiAndOnMobileWhenAllowed() {
        val main = SignedIn.launch("smart@example.com")
        // Home is trusted before smart mode is chosen. The SSIDs below are passed in quotes, and
        // "\"Home\"" is expected to match the stored Home.
        main.prefs.setTrustedSsids(setOf("Home"))
        tap(main, R.id.btnModeSmart)
        Host.waitFor { ShadowDialog.getLatestDialog() != null }
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(dialogText().contains(main.getString(R.string.smart_permission)))
        // Leaving smart mode and choosing it again must not open a new dialog. The same instance
        // is still the latest, so the hint shows once.
        tap(main, R.id.btnModeManual)
        tap(main, R.id.btnModeSmart)
        assertSame(hint, ShadowDialog.getLatestDialog())

        val wifi = NetworkCapabilities.TRANSPORT_WIFI
        val mobile = NetworkCapabilities.TRANSPORT_CELLULAR
        // Expected order of results: untrusted Cafe connects, trusted Home does not, an unnamed
        // Wi-Fi connects, and mobile connects only after auto-connect on mobile is allowed.
        networkChange(main, wifi, "\"Cafe\"", connects = true)
        networkChange(main, wifi, "\"Home\"", connects = false)
        networkChange(main, wifi, null, connects = true)
        networkChange(main, mobile, null, connects = false)
        main.prefs.setAutoConnectMobile(true)
        networkChange(main, mobile, null, connects = true)
    }

    @Test
    fun alwaysOnExplainsItselfAndItsWatchdogKeepsTheTunnelUp() {
        val main = SignedIn.launch("always@example.com")
        tap(main, R.id.btnModeSmart)
        // Cleared so that the next started service is the one the Always button starts.
        shadowOf(Host.app).clearStartedServices()
        tap(main, R.id.btnModeAlways)
        assertTrue(dialogText().contains(main.getString(R.string.always_on_explain)))
        // Smart mode's monitor has stopped: the network is left to the watchdog's.
        assertTrue(shadowOf(main.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        val start = shadowOf(Host.app).nextStartedService
        assertEquals(WatchdogService::class.java.name, start.component!!.className)

        // The watchdog is built from the recorded intent and started here, because Robolectric
        // only records started services and does not run them.
        val watchdog = Robolectric.buildService(WatchdogService::class.java, start).create().startCommand(0, 1)
        Host.waitFor { TunnelController.isUp }
        SignedIn.settle()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        // Tapping takes the tunnel down. The watchdog must then bring it back up with no further
        // tap.
        SignedIn.tapMedallion(main)
        Host.waitFor { !TunnelController.isUp }
        Host.waitFor { TunnelController.isUp }
        SignedIn.settle()
        watchdog.destroy()

        // The system starts the VPN service for its always-on setting.
        shadowOf(Host.app).clearStartedServices()
        // When the system's always-on start reaches AlmeMexService with the VPN service interface
        // action, the service must start the watchdog.
        Robolectric.buildService(AlmeMexService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1)
        assertEquals(WatchdogService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
    }
}
