/*
 * Opens the app's screens under Robolectric with no API behind them. It covers login in each of
 * its three modes, main with a saved session and every bottom-navigation tab, and the login title
 * in a Russian locale. Each test starts with Host prepared on a URL where nothing listens, and
 * with the update check marked done. Loads therefore fail and no update check starts.
 */
package com.almemex.app.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.storage.SessionManager
import com.almemex.app.updates.UpdateCoordinator
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    // Nothing listens there: loads fail, as they may here. No automatic update check: it would
    // reach outside 127.0.0.1.
    @Before
    fun host() {
        Host.prepare("http://127.0.0.1:9")
        UpdateCoordinator.markChecked(Host.app)
    }

    @Test
    fun loginOpensInEachOfItsModes() {
        // With no saved session, launching opens LoginActivity.
        val login = Host.launch()
        assertTrue(login is LoginActivity)
        val title = login.findViewById<TextView>(R.id.tvAuthModeTitle)
        assertEquals(login.getString(R.string.auth_sign_in), title.text)
        login.findViewById<View>(R.id.btnAltRegister).performClick()
        assertEquals(login.getString(R.string.auth_create_account), title.text)
        // Join mode shows the invite field and hides the credentials panel.
        login.findViewById<View>(R.id.btnAltJoin).performClick()
        assertEquals(login.getString(R.string.auth_join_family_title), title.text)
        assertTrue(login.findViewById<View>(R.id.etInvite).isShown)
        assertTrue(!login.findViewById<View>(R.id.panelCredentials).isShown)
    }

    @Test
    fun aSavedSessionOpensMainWhereEveryTabShowsItsFragment() {
        SessionManager.saveAccountTokens("access", "refresh", "a@b.example", "acc-1")
        // A saved session makes the launched activity start MainActivity, which Host.follow then
        // opens.
        val main = Host.follow(Host.launch()) as MainActivity
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        val tabs = mapOf(
            R.id.nav_home to HomeFragment::class.java,
            R.id.nav_locations to LocationsFragment::class.java,
            R.id.nav_family to FamilyFragment::class.java,
            R.id.nav_premium to PremiumFragment::class.java,
            R.id.nav_settings to SettingsFragment::class.java,
        )
        for ((item, type) in tabs) {
            nav.selectedItemId = item
            // Idling the main looper lets the tab's fragment transaction run before the check.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(type.isInstance(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)))
            if (item == R.id.nav_locations) {
                // Even though server loads fail, the first row is the automatic server choice.
                val row = main.findViewById<RecyclerView>(R.id.rvServers).getChildAt(0)
                assertEquals(main.getString(R.string.server_auto_long), row.findViewById<TextView>(R.id.tvServerName).text)
            }
        }
    }

    @Test
    fun theRussianLocaleGivesRussianText() {
        // Set before launch, so the activity takes its resources for ru-rRU.
        RuntimeEnvironment.setQualifiers("ru-rRU")
        val title = Host.launch().findViewById<TextView>(R.id.tvAuthModeTitle).text
        // Passes if any character of the title lies in the Cyrillic range А..я. The title is used
        // as the failure message.
        assertTrue(title.toString(), title.any { it in 'А'..'я' })
    }
}
