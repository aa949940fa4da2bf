/*
 * Walks sign-in, account creation, family joining, token expiry and log-out through LoginActivity
 * and MainActivity against an ApiStub. The Caller class is a second ApiClient on the same stub. It
 * creates accounts, devices and invites, and checks what the server holds afterwards. Each test
 * launches the app with Host, fills in fields and presses btnAction, then uses next to open
 * whichever activity the screen started. stub is a var so a test can replace it. Teardown clears
 * SessionManager.onSessionExpired and stops whichever stub is current.
 */
package com.almemex.app.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.api.ApiClient
import com.almemex.app.api.SessionProvider
import com.almemex.app.storage.SessionManager
import com.almemex.app.updates.UpdateCoordinator
import com.almemex.stubs.ApiStub
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in, account creation, joining a family, session expiry and log-out through the app's screens against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Replaced in the device-limit test with a stub started differently.
     */
    private var stub = ApiStub.start(0)

    /** Another client of the stand-in: the account's owner elsewhere, or a holder of [access]. */
    private inner class Caller(var access: String? = null) : SessionProvider {
        // The base URL is read through the lambda on each call, so a Caller follows the stub even
        // after it is replaced.
        val api = ApiClient({ stub.baseUrl() }, this)
        override fun accessToken() = access
        override fun refreshToken(): String? = null
        override fun saveTokens(accessToken: String, refreshToken: String?) { access = accessToken }
        override fun onAuthFailed() {}
    }

    /**
     * Registers email with PASSWORD and keeps the returned access token, so the Caller acts as
     * that account.
     */
    private fun newAccount(email: String = EMAIL) = Caller().apply { access = api.register(email, PASSWORD).accessToken }

    @Before
    fun host() {
        Host.prepare(stub.baseUrl())
        // No automatic update check: it would reach outside 127.0.0.1.
        UpdateCoordinator.markChecked(Host.app)
    }

    @After
    fun end() {
        // Reset to null so that no expiry callback carries over into the next test.
        SessionManager.onSessionExpired = null
        stub.stop()
    }

    /**
     * Sets the text of the EditText with that id. A missing id throws.
     */
    private fun field(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    private fun submit(screen: Activity) = screen.findViewById<View>(R.id.btnAction).performClick()

    private fun signIn(screen: Activity, email: String, password: String = PASSWORD) {
        field(screen, R.id.etEmail, email)
        field(screen, R.id.etPassword, password)
        submit(screen)
    }

    /**
     * Waits until tvMessage shows exactly the string for id.
     */
    private fun showsMessage(screen: Activity, id: Int) = Host.waitFor {
        screen.findViewById<TextView>(R.id.tvMessage).text.toString() == screen.getString(id)
    }

    /** Waits until [screen] starts another activity, and opens it. */
    private fun next(screen: Activity): Activity {
        Host.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        return Host.follow(screen)
    }

    /**
     * Launches, signs in as EMAIL and expects MainActivity. The account must already exist.
     */
    private fun signedIn(): MainActivity {
        val login = Host.launch()
        signIn(login, EMAIL)
        return next(login) as MainActivity
    }

    @Test
    fun theStartedAppSignsInANewAccountAndRegistersThisDevice() {
        val owner = newAccount()
        val login = Host.launch()
        assertTrue(login is LoginActivity)
        signIn(login, EMAIL)
        assertTrue(next(login) is MainActivity)
        // Both the access token and the refresh token are stored after sign-in.
        assertTrue(SessionManager.accessToken() != null && SessionManager.refreshToken() != null)
        // The server lists exactly one device for the account, with this phone's id and key.
        val device = owner.api.listDevices().single()
        assertEquals(SessionManager.deviceId(), device.id)
        assertEquals(SessionManager.wgPublicKey(), device.wgPublicKey)
    }

    @Test
    fun signInErrorsShowTheirMessages() {
        newAccount()
        val login = Host.launch()
        // An empty email, a trailing dot, a dot at either end of the local part, and a domain with
        // no dot each map to a message. The two local-dot cases share one message.
        val cases = listOf(
            "" to R.string.error_enter_credentials,
            "me@mail.example." to R.string.error_email_trailing_dot,
            ".me@mail.example" to R.string.error_email_local_dot,
            "me.@mail.example" to R.string.error_email_local_dot,
            "me@mail" to R.string.error_email_invalid,
        )
        for ((email, message) in cases) {
            signIn(login, email)
            showsMessage(login, message)
        }
        signIn(login, EMAIL, "")
        showsMessage(login, R.string.error_enter_credentials)
        signIn(login, EMAIL, "wrong")
        showsMessage(login, R.string.error_invalid_credentials)
        // Stopping the stub turns the next sign-in into a network error. No session is saved and
        // no activity is started.
        stub.stop()
        signIn(login, EMAIL)
        showsMessage(login, R.string.error_network)
        assertFalse(SessionManager.hasSession())
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun aFullAccountStillSignsInAndMainShowsTheDeviceLimitNotice() {
        // The stub is replaced by one started with 0, 1, and Host is prepared again with its URL.
        // The owner's Laptop device then fills the account's device limit.
        stub.stop()
        stub = ApiStub.start(0, 1)
        Host.prepare(stub.baseUrl())
        newAccount().api.createDevice("Laptop", "linux", "bGFwdG9w")
        val main = signedIn()
        Host.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_device_limit_account_ok) }
        assertTrue(SessionManager.hasSession())
        // The user is signed in, but no device was registered.
        assertNull(SessionManager.deviceId())
    }

    @Test
    fun registerCreatesTheAccountAndATakenEmailIsRefused() {
        newAccount("taken@mail.example")
        val login = Host.launch()
        login.findViewById<View>(R.id.btnAltRegister).performClick()
        // A taken email shows the generic unknown_error message.
        signIn(login, "taken@mail.example")
        showsMessage(login, R.string.unknown_error)
        assertFalse(SessionManager.hasSession())
        // The same screen, still in register mode, creates EMAIL, which the owner can then log in
        // to.
        signIn(login, EMAIL)
        assertTrue(next(login) is MainActivity)
        val owner = Caller().apply { access = api.login(EMAIL, PASSWORD).accessToken }
        assertEquals(SessionManager.deviceId(), owner.api.listDevices().single().id)
    }

    @Test
    fun joiningAFamilyByTypedLinkOrOpenedInviteSavesAFamilySessionWithANewKey() {
        val owner = newAccount()
        // Finds the key the server holds for this phone's current device id.
        fun joinedKey() = owner.api.listDevices().single { it.id == SessionManager.deviceId() }.wgPublicKey
        val login = Host.launch()
        login.findViewById<View>(R.id.btnAltJoin).performClick()
        field(login, R.id.etInvite, owner.api.createInvite("Kid").url)
        submit(login)
        val main = next(login)
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNav).menu
        // A family session hides the family and premium tabs.
        assertFalse(tabs.findItem(R.id.nav_family).isVisible || tabs.findItem(R.id.nav_premium).isVisible)
        assertTrue(SessionManager.isFamilyDevice())
        val firstKey = SessionManager.wgPublicKey()
        assertEquals(firstKey, joinedKey())

        // Opened links, resolved through the manifest, keep the sign-in screen open despite the session.
        val invite = owner.api.createInvite("Kid 2")
        var screen = login
        for (link in listOf(invite.url, invite.deepLink)) {
            // Builds a browsable VIEW intent for the app's package and resolves it through the
            // package manager, so the manifest's intent filters choose the activity. Both the url
            // and the deepLink forms must reach it.
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(Host.app.packageName)
            val target = Host.app.packageManager.resolveActivity(view, 0)!!.activityInfo
            screen = Host.launch(view.setComponent(ComponentName(target.packageName, target.name)))
            assertTrue(screen.findViewById<View>(R.id.etInvite).isShown)
            // Either link form fills the invite field with the bare token.
            assertEquals(invite.token, screen.findViewById<EditText>(R.id.etInvite).text.toString())
        }
        // Joining again generates a new key. It differs from the first, and the server lists it
        // for the new device.
        submit(screen)
        assertTrue(next(screen) is MainActivity)
        assertNotEquals(firstKey, SessionManager.wgPublicKey())
        assertEquals(SessionManager.wgPublicKey(), joinedKey())
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndARefusedRefreshReturnsToSignIn() {
        newAccount()
        signedIn()
        val device = SessionManager.deviceId()!!
        val token = SessionManager.accessToken()
        // Once the stub expires this account's access tokens, the next launch must refresh and
        // reach main with a new token.
        stub.expireAccessTokens(EMAIL)
        val main = next(Host.launch()) as MainActivity
        // A filled server list shows that API calls succeed after the refresh.
        Host.waitFor { main.servers.isNotEmpty() }
        assertTrue(SessionManager.hasSession())
        assertNotEquals(token, SessionManager.accessToken())

        stub.revokeTokens(EMAIL)
        // With tokens revoked, the refresh is refused. The launch goes to main and then back to
        // login, with the session-expired toast.
        assertTrue(next(next(Host.launch())) is LoginActivity)
        assertEquals(main.getString(R.string.error_session_expired), ShadowToast.getTextOfLatestToast())
        assertFalse(SessionManager.hasSession())
        // The account session is cleared, but the device id is kept.
        assertEquals(device, SessionManager.deviceId())

        // A family device's token is all it has: everything goes.
        SessionManager.saveFamilySession("unknown", "dev-9", "Phone", "cHJpdg==", "cHVi", "Kid")
        assertTrue(next(next(Host.launch())) is LoginActivity)
        // A refused family session also clears the device and the family flag.
        assertNull(SessionManager.deviceId())
        assertFalse(SessionManager.isFamilyDevice())
    }

    @Test
    fun logOutFromSettingsEndsTheSessionAtTheServerAndHere() {
        newAccount()
        val main = signedIn()
        val token = SessionManager.accessToken()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.btnLogout).performClick()
        // Log-out ends at login, with no session and no device.
        assertTrue(next(main) is LoginActivity)
        assertFalse(SessionManager.hasSession())
        assertNull(SessionManager.deviceId())
        // Waits until a call with the old access token fails at the server, which shows the
        // session also ended there.
        Host.waitFor { runCatching { Caller(token).api.getMe() }.isFailure }
    }

    private companion object {
        const val EMAIL = "user@mail.example"
        const val PASSWORD = "secret-1"
    }
}
