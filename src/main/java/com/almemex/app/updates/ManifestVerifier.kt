package com.almemex.app.updates

import android.util.Base64
import android.util.Log
import com.almemex.app.BuildConfig
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies the detached Ed25519 signature on the update manifest against a
 * built-in raw 32-byte public key.
 *
 * Unverifiable manifests (no key configured, no Ed25519 on the device) are accepted only for
 * non-critical updates; an unsigned manifest or an invalid signature is always rejected.
 */
object ManifestVerifier {
    private const val TAG = "ManifestVerifier"

    /** Result of checking a manifest against the built-in public key. */
    enum class State {
        /** No public key configured. */
        UNCONFIGURED,
        /** Ed25519 crypto unavailable on this device. */
        UNAVAILABLE,
        /** Manifest carries no signature — always rejected. */
        MISSING,
        /** Signature present and cryptographically valid. */
        VALID,
        /** Signature present but invalid (tampered or wrong key) — always rejected. */
        INVALID
    }

    /** X.509 SubjectPublicKeyInfo prefix for an Ed25519 key (12-byte DER header). */
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, // SEQUENCE, 42 bytes
        0x30, 0x05, //   AlgorithmIdentifier
        0x06, 0x03, 0x2b, 0x65, 0x70, //     OID 1.3.101.112 (Ed25519)
        0x03, 0x21, // BIT STRING, 33 bytes
        0x00        //     0 unused bits
    )

    /** Whether Ed25519 is available at all, probed once. */
    private val ed25519Available: Boolean by lazy {
        runCatching {
            Signature.getInstance("Ed25519")
            KeyFactory.getInstance("Ed25519")
        }.isSuccess
    }

    /** Verify the manifest signature if a key is configured; otherwise report UNCONFIGURED. */
    fun verify(manifest: UpdateManifest): State {
        val keyB64 = BuildConfig.UPDATE_MANIFEST_PUBLIC_KEY_RAW_B64.trim()
        if (keyB64.isEmpty() || keyB64.startsWith("TODO")) return State.UNCONFIGURED
        val signatureB64 = manifest.signature ?: return State.MISSING
        if (!ed25519Available) return State.UNAVAILABLE

        return try {
            val rawKey = Base64.decode(keyB64, Base64.DEFAULT)
            if (rawKey.size != 32) {
                Log.w(TAG, "update public key must be 32 raw bytes, got ${rawKey.size}")
                return State.INVALID
            }
            val publicKey = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(ED25519_SPKI_PREFIX + rawKey))

            val verifier = Signature.getInstance("Ed25519").apply {
                initVerify(publicKey)
                update(manifest.canonicalPayload())
            }
            val sig = Base64.decode(signatureB64, Base64.DEFAULT)
            if (verifier.verify(sig)) State.VALID else State.INVALID
        } catch (t: Throwable) {
            // Any failure means the manifest cannot be trusted.
            Log.w(TAG, "manifest signature verify failed: ${t.message}")
            State.INVALID
        }
    }

    /**
     * True when the manifest may be trusted for an update of the given [severity].
     *
     *  - VALID: always true.
     *  - UNCONFIGURED, UNAVAILABLE: true unless the severity is "critical".
     *  - MISSING, INVALID: always false.
     */
    fun accept(manifest: UpdateManifest, severity: String): Boolean {
        return when (verify(manifest)) {
            State.VALID -> true
            State.UNCONFIGURED, State.UNAVAILABLE ->
                !severity.equals("critical", ignoreCase = true)
            State.MISSING, State.INVALID -> false
        }
    }
}
