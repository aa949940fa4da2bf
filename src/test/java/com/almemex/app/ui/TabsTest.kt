/*
 * Drives a signed-in MainActivity under Robolectric against an ApiStub server. It switches
 * bottom-navigation tabs and checks what the Locations, Family, Settings and Premium screens show
 * and save. Most tests call signIn first: register points Host at the stub, registers an account
 * through a direct ApiClient and stores its tokens in SessionManager, so the launcher's next
 * activity is the main screen. Between steps, server-side changes are made through the api
 * property or the stub's own controls, and reopening a tab makes the screen load again. The @After
 * hook clears the signed-in state and the app locales, then stops the stub.
 */
package com.almemex.app.ui

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.RecyclerView
import com.almemex.app.BuildConfig
import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.SignedIn
import com.almemex.app.api.Api
import com.almemex.app.api.ApiClient
import com.almemex.app.api.SessionProvider
import com.almemex.app.storage.AppPrefs
import com.almemex.app.storage.SessionManager
import com.almemex.app.updates.UpdateCoordinator
import com.almemex.app.wg.TunnelController
import com.almemex.app.wg.VpnManager
import com.almemex.stubs.ApiStub
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wireguard.crypto.KeyPair
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Locations, Family, Settings and Premium tabs of a signed-in app against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Each quoted string lists one server; the ids and names checked later, such as "n-2", "Node
     * 2" and "Helsinki", come from here.
     */
    private val stub = ApiStub.start(0, 5, "n-1,Node 1,NL,true,10", "n-2,Node 2,DE,true,20", "fi-1,Helsinki,FI,false,5")
    private val email = "ann@mail.example"
    private lateinit var main: MainActivity
    /**
     * A getter, so each use asks Api.client for a client with Host.app; it is only read after
     * register has handed Host the stub's URL.
     */
    private val api get() = Api.client(Host.app)

    /**
     * Runs after every test. Application locales set through AppCompatDelegate are app-wide, so
     * without this the language test would leave Russian or English set for the tests that follow.
     */
    @After
    fun stop() {
        SignedIn.reset()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        stub.stop()
    }

    /** Registers at the stand-in, saves the session as sign-in does; the launcher then starts the main screen. */
    private fun register(): Intent {
        // Gives Host the stub's URL before the app itself runs.
        Host.prepare(stub.baseUrl())
        UpdateCoordinator.markChecked(Host.app) // no automatic update check off this host
        // Registers through a separate ApiClient that takes the URL straight from the stub and
        // keeps tokens in SessionManager; the result carries the tokens, email and account id
        // saved next.
        val r = ApiClient({ stub.baseUrl() }, SessionManager).register(email, "secret")
        SessionManager.saveAccountTokens(r.accessToken, r.refreshToken, r.email, r.accountId)
        // With a stored session the launcher starts another activity. That intent is returned
        // rather than launched, so signIn can pass it to Host.launch and the language test can
        // pass it to Robolectric.buildActivity, which can recreate it.
        return shadowOf(Host.launch()).nextStartedActivity
    }

    private fun signIn() {
        // The cast fails the test if the launcher led anywhere but MainActivity.
        main = Host.launch(register()) as MainActivity
        Host.waitFor { SessionManager.wgPublicKey() != null } // this device registered at start (its public key is saved last)
    }

    private fun tab(item: Int) {
        // Setting the selected item id does what a tap on the bottom bar does.
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
        Host.waitFor { true }
    }

    /**
     * True once the fragment container holds a PremiumFragment; used to check that access buttons
     * lead to the Premium tab.
     */
    private fun premiumTabOpen() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PremiumFragment

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    /**
     * isShown is false if this view or any of its ancestors is not visible, so it also covers
     * panels hidden through a parent.
     */
    private fun shown(id: Int) = main.findViewById<View>(id).isShown

    /**
     * Waits until the newest dialog is a different object from previous and returns it. Passing
     * the dialog already on screen, or null when there is none, is how each step tells a new
     * dialog from the old one, because getLatestDialog keeps returning the last dialog shown. The
     * cast throws if the new dialog is not an AlertDialog.
     */
    private fun dialogAfter(previous: Dialog?): AlertDialog {
        Host.waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== previous } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The !! throws for a dialog without a message view, such as the list dialogs read through
     * items.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Reads each list entry through the adapter's toString, so list dialogs are compared as plain
     * strings in list order.
     */
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        Host.waitFor { true }
    }
    /**
     * Share buttons start a chooser. The intent being shared travels in the chooser's
     * EXTRA_INTENT, and !! fails the test if the next started activity carries none.
     */
    private fun sent(): Intent = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    @Config(qualifiers = "h1000dp") // room for every row
    fun locationsListTheServersUnderAutoAndTheChoiceIsSavedAndShownOnHome() {
        signIn()
        tab(R.id.nav_locations)
        val list: RecyclerView = main.findViewById(R.id.rvServers)
        // Four rows: the automatic row plus one for each of the three servers given to the stub.
        Host.waitFor { list.adapter?.itemCount == 4 }
        val hub = "Netherlands hub"
        // screenText flattens the list's visible text in order: three lines for the automatic row,
        // then each server's name and hub line, plus a third line for the first two servers.
        assertEquals(
            listOf("Automatic (best server)", "Picks the best server for you", "Recommended", "Node 1", hub,
                "Fast, low latency", "Node 2", hub, "High capacity", "Helsinki", hub),
            Host.screenText(list),
        )
        assertFalse(shown(R.id.locationsStatusPanel))
        // Child 2 is Node 2, since index 0 is the automatic row and index 1 is Node 1.
        list.getChildAt(2).findViewById<View>(R.id.cardRoot).performClick()
        Host.waitFor { true }
        // The choice is saved by server id, not by name.
        assertEquals("n-2", AppPrefs(Host.app).selectedServerId())
        assertEquals("Node 2", text(R.id.tvSelectedLocation))
        // The filled radio mark moves to the chosen row and off the automatic row.
        assertTrue(list.getChildAt(2).findViewById<View>(R.id.radioInner).isShown)
        assertFalse(list.getChildAt(0).findViewById<View>(R.id.radioInner).isShown)
        // Home reads the same saved choice.
        tab(R.id.nav_home)
        assertEquals("Node 2", text(R.id.tvLocation))
    }

    @Test
    fun locationsStatusPanelForEndedAccessNetworkAndARefusedSession() {
        signIn()
        // Starts a trial through the API for this device and then has the stub end it, so loading
        // locations meets ended access.
        api.startTrial(SessionManager.deviceId()!!)
        stub.expireTrial(email)
        tab(R.id.nav_locations)
        Host.waitFor { text(R.id.tvLocationsStatus) == "Premium required" }
        assertEquals(main.getString(R.string.access_expired_hint), text(R.id.tvLocationsStatusDetail))
        // The panel's action button leads to the Premium tab.
        click(R.id.btnLocationsAccessAction)
        Host.waitFor { true }
        assertTrue(premiumTabOpen())

        // Points the app at a local address with no server behind it, so loading fails as a
        // network error; that state offers no access button.
        AppPrefs(Host.app).setBaseUrl("http://127.0.0.1:9")
        tab(R.id.nav_locations)
        Host.waitFor { text(R.id.tvLocationsStatus) == "Couldn't load locations" }
        assertEquals("Network error. Check your connection.", text(R.id.tvLocationsStatusDetail))
        assertFalse(shown(R.id.btnLocationsAccessAction))

        // Back at the stub, which now refuses the revoked tokens: the app drops the session and
        // starts LoginActivity.
        AppPrefs(Host.app).setBaseUrl(stub.baseUrl())
        stub.revokeTokens(email)
        tab(R.id.nav_locations)
        Host.waitFor { text(R.id.tvLocationsStatus) == "Sign-in required" }
        assertEquals("Your session has expired. Please sign in again.", text(R.id.tvLocationsStatusDetail))
        assertFalse(SessionManager.hasSession())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun familyMembersInvitesAndTheirRemoval() {
        signIn()
        tab(R.id.nav_family)
        // The invite dialog holds a text input for the member's name, confirmed with the positive
        // button.
        click(R.id.btnInvite)
        val ask = dialogAfter(null)
        // Searches the view tree depth-first for the first EditText and returns null if there is
        // none, which the !! below turns into a failure.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(ask.window!!.decorView)!!.setText("Kid")
        ask.press(AlertDialog.BUTTON_POSITIVE)
        // The link dialog follows the invite dialog; its message is the invite URL.
        val link = dialogAfter(ask)
        assertEquals("Invite created", ShadowToast.getTextOfLatestToast())
        val url = link.message()
        // The URL is passed as the assertion message, so a failure shows it.
        assertTrue(url, url.startsWith("https://app-links.example/invite?t="))
        // The neutral button shares the link as plain text.
        link.press(AlertDialog.BUTTON_NEUTRAL)
        val share = sent()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT))

        // The invited phone, a second app session, accepts the invite.
        val phone = object : SessionProvider {
            override fun accessToken(): String? = null
            override fun refreshToken(): String? = null
            override fun saveTokens(accessToken: String, refreshToken: String?) {}
            override fun onAuthFailed() {}
        }
        // The invite token is everything after "t=" in the shared URL.
        ApiClient({ stub.baseUrl() }, phone).acceptInvite(url.substringAfter("t="), null, "Kid phone", "android", "kid-key")
        // Reopening the tab reloads the member list.
        tab(R.id.nav_family)
        val rows = main.findViewById<ViewGroup>(R.id.membersContainer)
        Host.waitFor { rows.childCount == 1 }
        assertFalse(shown(R.id.tvFamilyEmpty))
        assertEquals("Kid — active (1)", (rows.getChildAt(0) as TextView).text.toString())
        // Tapping a member row asks whether to remove that member.
        rows.getChildAt(0).performClick()
        val remove = dialogAfter(link)
        assertEquals("Remove Kid from the family?", remove.message())
        remove.press(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor { shown(R.id.tvFamilyEmpty) }
        assertEquals(0, rows.childCount)
        assertEquals("Member removed", ShadowToast.getTextOfLatestToast())

        // Two more invites are created through the API; the invites dialog should list their URLs
        // in this order.
        val open = listOf(api.createInvite("Gran"), api.createInvite("Uncle")).map { it.url }
        click(R.id.btnInvites)
        val invites = dialogAfter(remove)
        assertEquals(open, invites.items())
        // Row 0 is the Gran invite. After it is cancelled, the API lists only the Uncle invite.
        invites.listView.performItemClick(null, 0, 0)
        val cancel = dialogAfter(invites)
        assertEquals("Cancel this invite?", cancel.message())
        cancel.press(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Invite cancelled" }
        assertEquals(open.drop(1), api.listInvites().map { it.url })
    }

    @Test
    fun settingsShowTheAccountsAccessAsItChanges() {
        signIn()
        tab(R.id.nav_settings)
        // A new account starts as Free, and the action button then leads to the Premium tab.
        Host.waitFor { text(R.id.tvAccessStatus) == "Free" }
        assertEquals(email, text(R.id.tvSignedInEmail))
        assertEquals(main.getString(R.string.access_free_hint), text(R.id.tvAccessDetail))
        click(R.id.btnAccessAction)
        Host.waitFor { true }
        assertTrue(premiumTabOpen())

        // The trial is started server-side; reopening Settings loads the new state.
        api.startTrial(SessionManager.deviceId()!!)
        tab(R.id.nav_settings)
        Host.waitFor { text(R.id.tvAccessStatus) == "Trial" }
        // Pattern for the shown time: a four-digit year, month and day, hours and minutes, then
        // UTC.
        val end = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d UTC"
        // During the trial the detail gives the end time and the data left, and the action button
        // is hidden.
        assertTrue(text(R.id.tvAccessDetail), Regex("Trial ends $end\n5.0 GB left of 5 GB").matches(text(R.id.tvAccessDetail)))
        assertFalse(shown(R.id.btnAccessAction))

        // Once the stub ends the trial, the detail says when it ended and the action button
        // returns.
        stub.expireTrial(email)
        tab(R.id.nav_settings)
        Host.waitFor { text(R.id.tvAccessStatus) == "Access expired" }
        assertTrue(text(R.id.tvAccessDetail), Regex("Trial ended $end").matches(text(R.id.tvAccessDetail)))
        assertTrue(shown(R.id.btnAccessAction))
    }

    @Test
    fun settingsSaveAndTheLaunchMenu() {
        signIn()
        tab(R.id.nav_settings)
        // The spaces around the URL are trimmed when it is saved.
        main.findViewById<EditText>(R.id.etApiUrl).setText(" ${stub.baseUrl()} ")
        // Quotes are removed, commas and semicolons both act as separators, blank entries are
        // dropped and the repeated Home is kept once, so five pieces give three SSIDs.
        main.findViewById<EditText>(R.id.etTrustedSsids).setText("\"Home\", Office; ;Home;\"Cafe 2\"")
        // Each click toggles its checkbox; the check below shows that both end up on.
        click(R.id.cbMobile)
        click(R.id.cbEasy)
        click(R.id.btnSaveSettings)
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        val prefs = AppPrefs(Host.app)
        assertEquals(stub.baseUrl(), prefs.baseUrl())
        assertEquals(setOf("Home", "Office", "Cafe 2"), prefs.trustedSsids())
        assertTrue(prefs.autoConnectMobile() && prefs.easyMode())
        // Leaving Settings and opening it again refills the fields from the saved prefs.
        tab(R.id.nav_home)
        tab(R.id.nav_settings)
        // The SSIDs come back joined by ", " and are compared as a set, so their order does not
        // matter.
        assertEquals(setOf("Home", "Office", "Cafe 2"), text(R.id.etTrustedSsids).split(", ").toSet())
        assertEquals(stub.baseUrl(), text(R.id.etApiUrl))

        // The advanced panel starts hidden, and each press of btnAdvanced toggles it.
        assertFalse(shown(R.id.advancedPanel))
        click(R.id.btnAdvanced)
        assertTrue(shown(R.id.advancedPanel))
        click(R.id.btnAdvanced)
        assertFalse(shown(R.id.advancedPanel))

        // Opening the website starts a VIEW intent for the site; sharing sends a text with the
        // same link through a chooser.
        click(R.id.btnOpenWebsite)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://vpn.vendor.example", web.dataString)
        click(R.id.btnShareAlmeMex)
        assertEquals("I use AlmeMex VPN: https://vpn.vendor.example", sent().getStringExtra(Intent.EXTRA_TEXT))
        // The version line is built from BuildConfig's version name and code.
        assertEquals("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", text(R.id.tvAppVersion))
    }

    @Test
    fun languageRussianGivesRussianTextAndEnglishBringsItBack() {
        // Built through a controller rather than Host.launch, so the activity can be recreated the
        // way the system would after a locale change.
        val screen = Robolectric.buildActivity(MainActivity::class.java, register()).setup()
        main = screen.get()
        // Picks a language in Settings and checks that the app locale tag is set at once. It then
        // checks that the recreated screen uses that language's strings and keeps the same radio
        // button checked.
        fun choose(button: Int, tag: String, qualifiers: String, save: String) {
            tab(R.id.nav_settings)
            click(button)
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            RuntimeEnvironment.setQualifiers(qualifiers) // the system's part: it applies the locale and recreates
            main = screen.recreate().get()
            Host.waitFor { true }
            assertEquals(save, text(R.id.btnSaveSettings))
            assertTrue(main.findViewById<RadioButton>(button).isChecked)
        }
        // ru-RU is the language tag the app sets; ru-rRU is the same locale written as a resource
        // qualifier.
        choose(R.id.rbLangRussian, "ru-RU", "ru-rRU", "Сохранить")
        choose(R.id.rbLangEnglish, "en-US", "en-rUS", "Save")
    }

    @Test
    fun devicesDialogListsAndRevokesAndTheTunnelFollows() {
        signIn()
        // A second device on the account, so the dialog lists two.
        api.createDevice("Tablet", "android", "tablet-key")
        // A fresh public key for the tunnel's peer.
        val peer = KeyPair().publicKey.toBase64()
        // Brings the tunnel up with this device's own private key, so revoking this device affects
        // the running tunnel.
        TunnelController.connect(Host.app, VpnManager.parseConfig(
            "[Interface]\nPrivateKey = ${SessionManager.wgPrivateKey()}\nAddress = 10.8.0.2/32\n" +
                "[Peer]\nPublicKey = $peer\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"))
        tab(R.id.nav_settings)
        click(R.id.btnDevices)
        val devices = dialogAfter(null)
        // This device comes first, listed under the name SessionManager holds, followed by the
        // tablet.
        assertEquals(listOf("${SessionManager.deviceName()} — active", "Tablet — active"), devices.items())
        // Removes this device itself, which is row 0.
        devices.listView.performItemClick(null, 0, 0)
        val confirm = dialogAfter(devices)
        assertEquals("Remove the device ${SessionManager.deviceName()}?", confirm.message())
        ShadowSystemClock.advanceBy(Duration.ofHours(1)) // reconnects are throttled by elapsed time, which stands still here
        confirm.press(AlertDialog.BUTTON_POSITIVE)
        // The tunnel sync reconnects; the server now refuses this device's config.
        val revoked = dialogAfter(confirm)
        // A toast confirms the removal, and the reconnect's refusal then shows the revoked-device
        // error dialog.
        assertEquals("Device removed", ShadowToast.getTextOfLatestToast())
        assertEquals(main.getString(R.string.error_device_revoked), revoked.message())
        // The server marks this device revoked and keeps the tablet active.
        assertEquals(listOf("revoked", "active"), api.listDevices().map { it.status })
    }

    @Test
    fun premiumShowsTheEmailAndPremiumLine() {
        signIn()
        tab(R.id.nav_premium)
        // The account line reads Loading… until the account has loaded.
        Host.waitFor { text(R.id.tvAccountLine) != "Loading…" }
        assertEquals("$email\nPremium is not active", text(R.id.tvAccountLine))
        // Once the stub marks the account paid, reopening the tab shows the monthly plan with an
        // end time ending in Z.
        stub.markPaid(email)
        tab(R.id.nav_premium)
        Host.waitFor { text(R.id.tvAccountLine) != "Loading…" }
        assertTrue(text(R.id.tvAccountLine), Regex("$email\nmonthly plan, valid until \\d{4}-.+Z").matches(text(R.id.tvAccountLine)))
        tab(R.id.nav_settings)
        // Settings then shows Premium and hides the action button.
        Host.waitFor { text(R.id.tvAccessStatus) == "Premium" }
        assertFalse(shown(R.id.btnAccessAction))
    }
}
