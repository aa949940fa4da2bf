/*
 * Checks that AppPrefs trims and normalises what it stores, and returns the default or null for
 * blank values.
 */
package com.almemex.app.storage

import com.almemex.app.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppPrefs as the Settings and Locations tabs read and write it. */
@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    @Test
    fun valuesComeBackCleanedAndBlanksFallBack() {
        val prefs = AppPrefs(Host.app)
        assertEquals(AppPrefs.DEFAULT_BASE_URL, prefs.baseUrl())
        prefs.setBaseUrl("  http://127.0.0.1:8080  ")
        // A fresh AppPrefs reads what the first instance wrote, so the value is persisted and not
        // just held in the object.
        assertEquals("http://127.0.0.1:8080", AppPrefs(Host.app).baseUrl())
        prefs.setBaseUrl("   ")
        // A blank base URL reads back as the default.
        assertEquals(AppPrefs.DEFAULT_BASE_URL, prefs.baseUrl())

        // Entries are trimmed and blank ones are dropped.
        prefs.setTrustedSsids(setOf(" Home ", "", "  ", "Cafe"))
        assertEquals(setOf("Home", "Cafe"), AppPrefs(Host.app).trustedSsids())

        // Language defaults to "system".
        assertEquals("system", prefs.language())
        prefs.setAccountEmail("  Ann@Mail.Example ")
        // The email is trimmed and lower-cased, and a blank email reads back as null.
        assertEquals("ann@mail.example", prefs.accountEmail())
        prefs.setAccountEmail(" ")
        assertNull(prefs.accountEmail())

        prefs.setSelectedServerId("n-2")
        // Setting null clears the stored id, as a fresh instance confirms.
        prefs.setSelectedServerId(null)
        assertNull(AppPrefs(Host.app).selectedServerId())
    }
}
