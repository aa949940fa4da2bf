/*
 * Checks UpdateManifest.parse and canonicalPayload, the bytes that the manifest's signature
 * covers. In those bytes the keys are sorted, the signature field is left out and absent optional
 * fields are written as empty strings.
 */
package com.almemex.app.updates

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManifestTest {
    /**
     * Keys out of order, a signature field, and escaped quotes in the release notes.
     */
    private val body = """{"signature":"c2ln","platforms":{"android":{"url":"https://dl.example/a.apk",
        "sha256":"ab","severity":"normal","releaseNotes":"Fixes \"x\"","minSupportedBuild":10,
        "minSupportedVersion":"1.0.0","latestBuild":20,"latestVersion":"1.0.4"}},"channel":"stable"}"""

    @Test
    fun parsesTheAndroidReleaseAndSignsKeysInOrderWithoutTheSignature() {
        val manifest = UpdateManifest.parse(body)
        assertEquals("stable", manifest.channel)
        assertEquals("c2ln", manifest.signature)
        assertEquals(20, manifest.android()!!.latestBuild)
        // packageName is absent here, so it parses as null, yet the payload writes it as "".
        assertNull(manifest.android()!!.packageName)
        // Keys are sorted at every level, the signature is dropped, and packageName, publishedAt
        // and signingCertSha256 appear as empty strings.
        assertEquals(
            """{"channel":"stable","platforms":{"android":{"latestBuild":20,"latestVersion":"1.0.4",""" +
                """"minSupportedBuild":10,"minSupportedVersion":"1.0.0","packageName":"","publishedAt":"",""" +
                """"releaseNotes":"Fixes \"x\"","severity":"normal","sha256":"ab","signingCertSha256":"",""" +
                """"url":"https://dl.example/a.apk"}}}""",
            String(manifest.canonicalPayload(), Charsets.UTF_8),
        )
    }

    @Test
    fun aChannelWithoutAndroidHasNoReleaseAndAMissingFieldFails() {
        // An empty platforms object parses with no Android release and stays empty in the payload.
        val bare = UpdateManifest.parse("""{"channel":"beta","platforms":{}}""")
        assertNull(bare.android())
        assertEquals("""{"channel":"beta","platforms":{}}""", String(bare.canonicalPayload(), Charsets.UTF_8))
        // An Android entry missing its other fields must throw JSONException; the AssertionError
        // is not caught, so a successful parse fails the test.
        try {
            UpdateManifest.parse("""{"channel":"beta","platforms":{"android":{"latestBuild":1}}}""")
            throw AssertionError("parsed")
        } catch (_: JSONException) {
        }
    }
}
