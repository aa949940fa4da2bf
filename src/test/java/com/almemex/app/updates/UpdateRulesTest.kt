/*
 * Checks the update rules against manifests signed by UpdateSigner, whose provider is installed
 * before each test and removed after it. The manifest helper builds one Android release per call
 * and signs it last, unless a signature is passed or signed is false. UpdateChecker.evaluate turns
 * a manifest, the local build and the app's package into a result that is either blocked,
 * available, or neither. ManifestVerifier is checked on its own for valid, missing and invalid
 * signatures.
 */
package com.almemex.app.updates

import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val app = "com.almemex.app"
    /**
     * Sixty-four bytes, the length of an Ed25519 signature, written as one Base64 line with no
     * wrapping.
     */
    private val badSignature = Base64.encodeToString(ByteArray(64), Base64.NO_WRAP)

    /**
     * Security providers are global to the JVM, so the provider installed here must be removed
     * after each test; left in place, it would keep swapping the app's built-in key for the test
     * key in later test classes.
     */
    @Before
    fun publisher() = UpdateSigner.install()

    @After
    fun reset() = UpdateSigner.uninstall()

    /**
     * The defaults give build 20 with minimum 10, so the default local build 19 used by refused
     * sees a newer release that is above the minimum. Signing runs over the finished manifest, so
     * every field passed here is covered by the signature.
     */
    private fun manifest(
        build: Int = 20, min: Int = 10, url: String = "https://dl.example/u.apk", pkg: String? = null,
        severity: String = "normal", channel: String = "stable", signature: String? = null, signed: Boolean = true,
    ) = UpdateManifest(channel, PlatformRelease("1.0.4", build, "1.0.0", min, url, "ab", severity, "Fixes", packageName = pkg), signature)
        .let { if (signed && signature == null) UpdateSigner.sign(it) else it }

    /**
     * Local build 19 by default; each refusal must be blocked and must not also be offered.
     */
    private fun refused(m: UpdateManifest, localBuild: Int = 19) =
        UpdateChecker.evaluate(m, localBuild, app).also { assertTrue(it.blocked); assertFalse(it.available) }

    @Test
    fun evaluateRefusesUnverifiedInsecureForeignAndDowngradeReleases() {
        assertEquals("Update metadata failed verification.", refused(manifest(signature = badSignature)).message)
        assertEquals("Update metadata failed verification.", refused(manifest(signed = false)).message)
        assertEquals("Update URL must be HTTPS.", refused(manifest(url = "http://dl.example/u.apk")).message)
        assertEquals("Update targets a different package.", refused(manifest(pkg = "org.other.app")).message)
        // A local build of 25 on the stable channel is above the published 20, so it counts as a
        // downgrade and is refused. The result still reports 20 as the latest build.
        val downgrade = refused(manifest(), localBuild = 25)
        assertEquals("You are on a newer build than the channel (downgrade blocked).", downgrade.message)
        assertEquals(20, downgrade.latestBuild)
        // No Android release: nothing offered, nothing refused.
        val none = UpdateChecker.evaluate(UpdateManifest("stable", null, null), 19, app)
        assertFalse(none.blocked || none.available)
        assertNull(none.manifest)
    }

    @Test
    fun evaluateOffersOnlyANewerBuildAndNotesOneBelowTheMinimum() {
        // The beta channel may go back a build: not refused, just nothing newer.
        val beta = UpdateChecker.evaluate(manifest(channel = "beta"), 25, app)
        assertFalse(beta.blocked || beta.available)
        // Equal builds, 20 and 20, give neither an offer nor a refusal.
        val same = UpdateChecker.evaluate(manifest(), 20, app)
        assertFalse(same.blocked || same.available)
        assertEquals("You are up to date (v1.0.3 / 20).", same.message)

        // The app's own package name passes and is carried into the result, together with the
        // release's URL and sha256 value.
        val offer = UpdateChecker.evaluate(manifest(pkg = app), 19, app)
        assertTrue(offer.available && !offer.blocked)
        assertEquals("Update available: 1.0.4 (20).", offer.message)
        assertEquals(listOf("https://dl.example/u.apk", "ab", app), listOf(offer.url, offer.sha256, offer.packageName))
        // Local 19 is below the minimum of 20 but is still offered; a note is added to the
        // message.
        val old = UpdateChecker.evaluate(manifest(min = 20), 19, app)
        assertTrue(old.available)
        assertEquals("Update available: 1.0.4 (20). This build is below the minimum supported version.", old.message)
    }

    @Test
    fun onlyAManifestWhoseSignatureVerifiesPasses() {
        assertEquals(ManifestVerifier.State.VALID, ManifestVerifier.verify(manifest()))
        assertTrue(ManifestVerifier.accept(manifest(severity = "critical"), "critical"))
        assertEquals(ManifestVerifier.State.MISSING, ManifestVerifier.verify(manifest(signed = false)))
        assertFalse(ManifestVerifier.accept(manifest(signed = false), "normal"))
        // Another release's signature, one that does not verify, and one that cannot even be read.
        for (sig in listOf(manifest(build = 21).signature, badSignature, "not base64 ~~")) {
            assertEquals(ManifestVerifier.State.INVALID, ManifestVerifier.verify(manifest(signature = sig)))
            assertFalse(ManifestVerifier.accept(manifest(signature = sig), "normal"))
        }
    }
}
