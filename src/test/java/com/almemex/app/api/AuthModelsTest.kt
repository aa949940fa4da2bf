/*
 * Checks how AccountInfo, AuthResult and AcceptResult parse JSON that is partial or holds empty
 * values. Optional parts become null or defaults, while missing tokens or a missing device throw
 * JSONException.
 */
package com.almemex.app.api

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthModelsTest {
    @Test
    fun accountInfoKeepsAbsentValuesNullAndAccessNone() {
        // An empty access becomes "none", absent trial fields stay null, and premium defaults to
        // false.
        val bare = AccountInfo.from(JSONObject("""{"id":"a","email":"a@x.example","access":""}"""))
        assertEquals("none", bare.access)
        assertNull(bare.trialStatus)
        assertNull(bare.trialBytesUsed)
        assertFalse(bare.premiumActive)
        // An explicit null bytesUsed stays null, a zero limit is kept as 0 rather than treated as
        // missing, and an empty plan becomes null.
        val full = AccountInfo.from(JSONObject(
            """{"access":"active_trial","trial":{"status":"active","bytesUsed":null,"usageLimitGb":0},"premium":{"active":true,"plan":""}}""",
        ))
        assertNull(full.trialBytesUsed)
        assertEquals(0, full.trialUsageLimitGb)
        assertTrue(full.premiumActive)
        assertNull(full.plan)
    }

    @Test
    fun authAndAcceptResultsTolerateMissingPartsButNotTheirTokens() {
        // A missing account gives empty id and email, and an empty refresh token becomes null.
        val auth = AuthResult.from(JSONObject("""{"accessToken":"t","refreshToken":""}"""))
        assertEquals("" to "", auth.accountId to auth.email)
        assertNull(auth.refreshToken)
        assertNull(AuthResult.from(JSONObject("""{"accessToken":"t","refreshToken":null}""")).refreshToken)
        // With no accessToken, parsing throws.
        assertThrows(JSONException::class.java) { AuthResult.from(JSONObject("""{"account":{"id":"a"}}""")) }

        // memberLabel is optional, but both the device object and deviceToken are required.
        val accept = AcceptResult.from(JSONObject("""{"device":{"id":"d"},"deviceToken":"k"}"""))
        assertNull(accept.memberLabel)
        assertEquals("d", accept.device.id)
        assertThrows(JSONException::class.java) { AcceptResult.from(JSONObject("""{"device":{"id":"d"}}""")) }
        assertThrows(JSONException::class.java) { AcceptResult.from(JSONObject("""{"deviceToken":"k"}""")) }
    }
}
