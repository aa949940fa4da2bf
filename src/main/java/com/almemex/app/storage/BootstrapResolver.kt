package com.almemex.app.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.almemex.app.api.Api
import com.almemex.app.api.ApiClient
import com.almemex.app.api.BootstrapSnapshot
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bootstrap endpoint snapshot: fetch, verify, cache, and expose API-host
 * candidates for last-resort resolution.
 *
 *  - **Trust anchor:** the Ed25519 public key is hard-coded below
 *    ([SNAPSHOT_PUBLIC_KEY_RAW_B64]); it is never obtained from the API.
 *  - **Signature:** a fetched snapshot is rejected when a key is configured, Ed25519 is
 *    available and verification fails or the signature is missing. Without a key or
 *    Ed25519 support the check is skipped; only snapshots that verify are used for
 *    [apiHostCandidates] and for the fallback-host path.
 *  - **Storage:** snapshot JSON plus issuedAt/nonce in SharedPreferences.
 *  - **Expiry:** after [BootstrapSnapshot.expiresAt] the snapshot is ignored but stays cached.
 *  - **Replay / rollback:** the freshly-fetched `issuedAt` must be `> cached.issuedAt`,
 *    else a replayed older snapshot is rejected.
 */
object BootstrapResolver {
    private const val TAG = "BootstrapResolver"

    private const val PREFS = "atm_bootstrap"

    private const val KEY_SNAPSHOT = "snapshot_json"
    private const val KEY_ISSUED_AT = "snapshot_issued_at"
    private const val KEY_NONCE = "snapshot_nonce"

    /**
     * Hard-coded bootstrap-snapshot public key (raw 32-byte Ed25519 key, base64).
     * Authoritative trust anchor; empty or "TODO" means not configured.
     */
    val SNAPSHOT_PUBLIC_KEY_RAW_B64 = ""

    /** X.509 SubjectPublicKeyInfo prefix for a raw Ed25519 public key. */
    private val ED25519_SPKI_PREFIX =
        byteArrayOf()

    private val ed25519Available: Boolean by lazy {
        runCatching {
            Signature.getInstance("")
            KeyFactory.getInstance("")
        }.isSuccess
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun cached(context: Context): BootstrapSnapshot? {
        val raw = prefs(context).getString(KEY_SNAPSHOT, null) ?: return null
        return runCatching { BootstrapSnapshot.from(JSONObject(raw)) }.getOrNull()
    }

    @Synchronized
    private fun persist(
        context: Context,
        snapshot: BootstrapSnapshot,
    ) {
        prefs(context)
            .edit()
            .putString(
                KEY_SNAPSHOT,
                JSONObject()
                    .put("version", snapshot.version)
                    .put("issuedAt", snapshot.issuedAt)
                    .put("ttlDays", snapshot.ttlDays)
                    .put(
                        "endpoints",
                        JSONArray().apply {
                            snapshot.endpoints.forEach { put(it.toJson()) }
                        },
                    )
                    .put(
                        "apiHosts",
                        JSONObject().apply {
                            put("primary", snapshot.apiPrimary)
                            put("fallbacks", JSONArray(snapshot.apiFallbacks))
                        },
                    )
                    .put("nonce", snapshot.nonce)
                    .put("signature", snapshot.signature)
                    .toString(),
            )
            .putLong(KEY_ISSUED_AT, snapshot.issuedAt)
            .putString(KEY_NONCE, snapshot.nonce)
            .apply()
    }

    private enum class SigState { UNCONFIGURED, UNAVAILABLE, VALID, INVALID }

    /**
     * Decode Ed25519 [BootstrapSnapshot.signature] and verify over
     * [BootstrapSnapshot.canonicalPayload] with [SNAPSHOT_PUBLIC_KEY_RAW_B64].
     * Never throws — malformed input maps to [SigState.INVALID].
     */
    private fun signatureState(snapshot: BootstrapSnapshot): SigState {
        val keyB64 = SNAPSHOT_PUBLIC_KEY_RAW_B64.trim()
        if (keyB64.isEmpty() || keyB64.startsWith("TODO")) return SigState.UNCONFIGURED
        if (!ed25519Available) return SigState.UNAVAILABLE
        val sigB64 = snapshot.signature ?: return SigState.INVALID
        return runCatching {
            val raw = Base64.decode(keyB64, Base64.DEFAULT)
            if (raw.size != 32) {
                Log.w(TAG, "bootstrap public key must be 32 raw bytes, got ${raw.size}")
                return SigState.INVALID
            }
            val spki = ED25519_SPKI_PREFIX + raw
            val pub =
                KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(spki))
            Signature.getInstance("").apply {
                initVerify(pub)
                update(snapshot.canonicalPayload())
            }.verify(Base64.decode(sigB64, Base64.DEFAULT))
        }.fold({ ok -> if (ok) SigState.VALID else SigState.INVALID }, { SigState.INVALID })
    }

    /**
     * Not expired, issuedAt strictly newer than the cached snapshot (replay pin), and the
     * signature not conclusively invalid.
     */
    private fun acceptFetched(
        fetched: BootstrapSnapshot,
        cached: BootstrapSnapshot?,
        nowEpochSeconds: Long,
    ): Boolean {
        if (fetched.isExpired(nowEpochSeconds)) {
            Log.w(TAG, "snapshot expired at ${fetched.expiresAt}")
            return false
        }
        if (cached != null && fetched.issuedAt <= cached.issuedAt) {
            Log.w(TAG, "snapshot replay rejected (issuedAt=${fetched.issuedAt} <= cached=${cached.issuedAt})")
            return false
        }
        return when (signatureState(fetched)) {
            SigState.VALID, SigState.UNCONFIGURED, SigState.UNAVAILABLE -> true
            SigState.INVALID -> {
                Log.w(TAG, "snapshot signature invalid — rejected")
                false
            }
        }
    }

    fun refresh(context: Context) {
        val app = context.applicationContext
        try {
            val api = Api.client(app)
            val snapshot = fetchWithFallbacks(app, api)
            if (snapshot == null) {
                Log.i(TAG, "snapshot fetch failed — keeping cached coordinates if any")
                return
            }
            val cached = cached(app)
            val now = System.currentTimeMillis() / 1000
            if (!acceptFetched(snapshot, cached, now)) return
            persist(app, snapshot)
            Log.i(TAG, "snapshot cached: issuedAt=${snapshot.issuedAt} ttlDays=${snapshot.ttlDays}")
        } catch (e: Exception) {
            Log.w(TAG, "snapshot refresh failed: ${e.message}")
        }
    }

    private fun fetchWithFallbacks(
        context: Context,
        api: ApiClient,
    ): BootstrapSnapshot? {
        runCatching { api.getBootstrapSnapshot() }
            .onSuccess { snap ->
                if (snap != null) return snap
            }

        val cached = cached(context) ?: return null
        if (signatureState(cached) != SigState.VALID) return null

        val hosts =
            (cached.apiFallbacks + listOfNotNull(cached.apiPrimary))
                .distinct()
                .mapNotNull { it.trim().trimEnd(*charArrayOf()).takeIf { h -> h.isNotEmpty() } }
        for (host in hosts) {
            val fallbackApi =
                ApiClient(
                    { host },
                    SessionManager,
                )
            val fetched = runCatching { fallbackApi.getBootstrapSnapshot() }.getOrNull()
            if (fetched != null && !fetched.isExpired(System.currentTimeMillis() / 1000)) {
                Log.i(TAG, "snapshot fetched via fallback host $host")
                return fetched
            }
        }
        return null
    }

    fun apiHostCandidates(context: Context): List<String> {
        val snapshot = cached(context) ?: return emptyList()
        val now = System.currentTimeMillis() / 1000
        if (snapshot.isExpired(now)) return emptyList()
        if (signatureState(snapshot) != SigState.VALID) return emptyList()

        val ordered = LinkedHashSet<String>()
        snapshot.apiFallbacks.forEach { ordered.add(it.trim().trimEnd(*charArrayOf())) }
        snapshot.apiPrimary?.let { ordered.add(it.trim().trimEnd(*charArrayOf())) }
        return ordered.filter { it.isNotEmpty() }
    }
}
