package com.almemex.app.api

import org.json.JSONObject

/**
 * Raw, unverified bootstrap snapshot, with no signature checks applied.
 *
 * The canonical byte form used for signing writes keys in alphabetical order
 * (`apiHosts`, `endpoints`, `issuedAt`, `nonce`, `ttlDays`, `version`) with
 * the `signature` member omitted.
 */
data class BootstrapSnapshot(
    val version: Int,
    val issuedAt: Long,
    val ttlDays: Int,
    val endpoints: List<BootstrapEndpoint>,
    val apiPrimary: String?,
    val apiFallbacks: List<String>,
    val nonce: String?,
    val signature: String?,
) {
    /** Expiry timestamp derived from `issuedAt + ttlDays * 86_400`. */
    val expiresAt: Long
        get() = issuedAt + ttlDays * SECONDS_PER_DAY

    /** True if the snapshot is past its expiry relative to [nowSeconds]. */
    fun isExpired(nowSeconds: Long): Boolean = nowSeconds >= expiresAt

    /**
     * Canonical JSON bytes for signature verification.
     *
     * Key order is fixed (apiHosts, endpoints, issuedAt, nonce, ttlDays,
     * version); the `signature` field is always omitted. String escaping
     * uses JSON's standard rules.
     */
    fun canonicalPayload(): ByteArray {
        // Built by hand so key order and spacing stay fixed. Any change alters the bytes, and
        // existing signatures no longer match.
        val sb = StringBuilder()
        sb.append("{\"apiHosts\":{\"fallbacks\":[")
        sb.append(apiFallbacks.joinToString(",") { escapeJson(it) })
        sb.append("],\"primary\":")
        // A null primary and an empty one encode identically as "", and the nonce below does the
        // same.
        sb.append(escapeJson(apiPrimary ?: ""))
        sb.append("},\"endpoints\":[")
        sb.append(endpoints.joinToString(",") { ep ->
            buildString {
                // Endpoint keys are alphabetical too, and endpoints keep their list order.
                append("{\"host\":")
                append(escapeJson(ep.host))
                append(",\"port\":")
                append(ep.port)
                append(",\"publicKey\":")
                append(escapeJson(ep.publicKey))
                append(",\"transport\":")
                append(escapeJson(ep.transport))
                append('}')
            }
        })
        sb.append("],\"issuedAt\":")
        sb.append(issuedAt)
        sb.append(",\"nonce\":")
        sb.append(escapeJson(nonce ?: ""))
        sb.append(",\"ttlDays\":")
        sb.append(ttlDays)
        sb.append(",\"version\":")
        sb.append(version)
        sb.append('}')
        // Non-ASCII characters are not escaped, so they reach the bytes as raw UTF-8.
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        const val CURRENT_VERSION = 1
        const val MAX_TTL_DAYS = 7
        const val SECONDS_PER_DAY: Long = 86_400L

        /** Parses a raw JSON snapshot. Returns null on structural problems. */
        fun from(json: JSONObject): BootstrapSnapshot? {
            val version = json.optInt("version", 0)
            if (version != CURRENT_VERSION) return null
            val issuedAt = json.optLong("issuedAt", 0L)
            if (issuedAt <= 0L) return null
            val ttlDays = json.optInt("ttlDays", 0)
            // With ttlDays limited to 1..7, expiresAt is at most 604,800 seconds after issuedAt.
            if (ttlDays !in 1..MAX_TTL_DAYS) return null
            // Malformed endpoint entries are dropped without error. A missing array yields an
            // empty list, not null.
            val endpoints = json.optJSONArray("endpoints")?.let { arr ->
                (0 until arr.length()).mapNotNull { idx ->
                    arr.optJSONObject(idx)?.let(BootstrapEndpoint::from)
                }
            } ?: emptyList()
            val apiObj = json.optJSONObject("apiHosts")
            val primary = apiObj?.optStringOrNull("primary")
            val fallbacks = apiObj?.let { obj ->
                obj.optJSONArray("fallbacks")?.let { arr ->
                    (0 until arr.length()).mapNotNull { idx -> arr.optStringAt(idx) }
                }
            } ?: emptyList()
            val nonce = json.optStringOrNull("nonce")
            // The signature is stored as given; nothing here checks it against canonicalPayload.
            val signature = json.optStringOrNull("signature")
            return BootstrapSnapshot(
                version = version,
                issuedAt = issuedAt,
                ttlDays = ttlDays,
                endpoints = endpoints,
                apiPrimary = primary,
                apiFallbacks = fallbacks,
                nonce = nonce,
                signature = signature,
            )
        }

        /** Minimal JSON string escaper covering ", \, and control chars. */
        internal fun escapeJson(s: String): String {
            val sb = StringBuilder(s.length + 2).append('"')
            for (c in s) {
                when (c) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\b' -> sb.append("\\b")
                    '\u000C' -> sb.append("\\f")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    else -> if (c.code < 0x20) {
                        sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                    } else {
                        sb.append(c)
                    }
                }
            }
            return sb.append('"').toString()
        }
    }
}
