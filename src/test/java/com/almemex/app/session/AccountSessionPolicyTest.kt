/*
 * Checks when a device binding is dropped on an account change. The first test covers the pure
 * shouldClearDeviceOnAccountChange rule. The second covers SessionManager applying that rule when
 * tokens for another account are saved. AndroidKeyStoreStub.install runs before any SessionManager
 * call.
 */
package com.almemex.app.session

import com.almemex.app.storage.SessionManager
import com.almemex.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSessionPolicyTest {
    private fun clears(prevId: String?, prevEmail: String?, newId: String?, newEmail: String?) =
        AccountSessionPolicy.shouldClearDeviceOnAccountChange(prevId, prevEmail, newId, newEmail)

    @Test
    fun idsDecideThenEmailsAndUnknownsClear() {
        // When nothing is known about the new account, the device is kept.
        assertFalse(clears("acc-1", "a@x.example", " ", null))
        // When nothing is known about the previous account, the device is cleared.
        assertTrue(clears(null, " ", "acc-1", null))
        // Ids are compared after trimming and take precedence over differing emails.
        assertFalse(clears(" acc-1 ", "a@x.example", "acc-1", "b@x.example"))
        // Different ids clear the device even when the emails match.
        assertTrue(clears("acc-1", "a@x.example", "acc-2", "a@x.example"))
        // Without ids on both sides, emails are compared trimmed and without regard to case. An
        // empty id counts as absent.
        assertFalse(clears(null, "A@x.example ", "", "a@x.example"))
        assertTrue(clears(null, "a@x.example", null, "b@x.example"))
        // With an id on only one side and no email on the other, nothing can match, so the device
        // is cleared.
        assertTrue(clears("acc-1", null, null, "a@x.example"))
    }

    @Test
    fun savingAnotherAccountsTokensDropsTheDeviceBinding() {
        AndroidKeyStoreStub.install()
        SessionManager.saveAccountTokens("t1", "r1", "a@x.example", "acc-1")
        SessionManager.saveDevice("dev-1", "Phone", "priv", "pub")
        // An expired session keeps the device for the same account's next sign-in.
        SessionManager.clearAccountSessionPreservingDevice()
        // The same id with a differently cased email keeps dev-1.
        SessionManager.saveAccountTokens("t2", "r2", "A@x.example", "acc-1")
        assertEquals("dev-1", SessionManager.deviceId())
        // A different account id drops the device id, the key and the family flag, and the new
        // access token is stored.
        SessionManager.saveAccountTokens("t3", "r3", "b@x.example", "acc-2")
        assertNull(SessionManager.deviceId())
        assertNull(SessionManager.wgPrivateKey())
        assertEquals("t3", SessionManager.accessToken())
        assertFalse(SessionManager.isFamilyDevice())
    }
}
