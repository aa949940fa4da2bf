/*
 * Checks how BootstrapSnapshot.from reads a JSON envelope, and how canonicalPayload writes the
 * snapshot back as bytes without its signature. Both tests parse the same raw text. The first test
 * checks which endpoints survive, the expiry arithmetic, and which envelope fields make parsing
 * return null. The second test checks the exact canonical output, both with full data and with
 * empty data.
 */
package com.almemex.app.api

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootstrapSnapshotTest {
    /**
     * The three endpoint entries are a full object, an object with only a host, and a bare string.
     * The fallback URL holds an escaped quote and a non-ASCII letter.
     */
    private val raw = """{"version":1,"issuedAt":1000,"ttlDays":2,"nonce":"n","signature":"sig",
        "endpoints":[{"host":"a","port":51820,"publicKey":"k"},{"host":"b"},"x"],
        "apiHosts":{"primary":"https://p","fallbacks":["https://f\"ü"]}}"""

    @Test
    fun parseChecksTheEnvelopeAndKeepsGoodEndpoints() {
        val s = BootstrapSnapshot.from(JSONObject(raw))!!
        // Only the full entry survives parsing, and its missing transport is filled in as "wg".
        assertEquals(listOf(BootstrapEndpoint("a", 51820, "wg", "k")), s.endpoints)
        // expiresAt is issuedAt plus ttlDays in seconds: 1000 + 2 × 86,400 = 173,800.
        assertEquals(1000 + 2 * 86_400L, s.expiresAt)
        assertFalse(s.isExpired(s.expiresAt - 1))
        // Expiry is inclusive, so at exactly expiresAt the snapshot counts as expired.
        assertTrue(s.isExpired(s.expiresAt))
        // Each override alone makes from return null: version 2, issuedAt 0, ttlDays 0 and ttlDays
        // 8. The key is the assertion message, so a failure names the field.
        for ((key, value) in listOf("version" to 2, "issuedAt" to 0, "ttlDays" to 0, "ttlDays" to 8)) {
            assertNull(key, BootstrapSnapshot.from(JSONObject(raw).put(key, value)))
        }
    }

    @Test
    fun canonicalBytesAreSortedWithoutTheSignature() {
        val s = BootstrapSnapshot.from(JSONObject(raw))!!
        // Keys are sorted at every level and signature is left out. The kept endpoint carries its
        // defaulted transport, and the escaped quote and ü come out as they went in.
        assertEquals(
            """{"apiHosts":{"fallbacks":["https://f\"ü"],"primary":"https://p"},"endpoints":[{"host":"a","port":51820,""" +
                """"publicKey":"k","transport":"wg"}],"issuedAt":1000,"nonce":"n","ttlDays":2,"version":1}""",
            String(s.canonicalPayload(), Charsets.UTF_8),
        )
        // Every key is still written: a null primary and a null nonce become empty strings, and
        // empty lists become [].
        val bare = s.copy(apiPrimary = null, nonce = null, endpoints = emptyList(), apiFallbacks = emptyList())
        assertEquals(
            """{"apiHosts":{"fallbacks":[],"primary":""},"endpoints":[],"issuedAt":1000,"nonce":"","ttlDays":2,"version":1}""",
            String(bare.canonicalPayload(), Charsets.UTF_8),
        )
    }
}
