package com.almemex.app.updates

import com.almemex.app.api.BootstrapSnapshot
import com.almemex.app.api.optStringOrNull
import org.json.JSONObject

/**
 * Update channel manifest: `{"channel", "platforms": {"android": {…}}, "signature"}`.
 *
 * The canonical byte form used for signing writes keys in alphabetical order with
 * the `signature` member omitted; only the Android platform entry is included.
 */
data class UpdateManifest(
    val channel: String,
    private val androidRelease: PlatformRelease?,
    val signature: String?,
) {
    /** The Android entry, or null when this channel has none. */
    fun android(): PlatformRelease? = androidRelease

    /** Canonical JSON bytes for signature verification; null optional fields encode as "". */
    fun canonicalPayload(): ByteArray {
        // Built by hand so key order and spacing stay fixed, as in BootstrapSnapshot.
        val sb = StringBuilder()
        sb.append("{\"channel\":")
        sb.append(esc(channel))
        sb.append(",\"platforms\":{")
        androidRelease?.let { p ->
            sb.append("\"android\":{\"latestBuild\":").append(p.latestBuild)
            sb.append(",\"latestVersion\":").append(esc(p.latestVersion))
            sb.append(",\"minSupportedBuild\":").append(p.minSupportedBuild)
            sb.append(",\"minSupportedVersion\":").append(esc(p.minSupportedVersion))
            sb.append(",\"packageName\":").append(esc(p.packageName ?: ""))
            sb.append(",\"publishedAt\":").append(esc(p.publishedAt ?: ""))
            sb.append(",\"releaseNotes\":").append(esc(p.releaseNotes))
            sb.append(",\"severity\":").append(esc(p.severity))
            sb.append(",\"sha256\":").append(esc(p.sha256))
            sb.append(",\"signingCertSha256\":").append(esc(p.signingCertSha256 ?: ""))
            sb.append(",\"url\":").append(esc(p.url))
            sb.append('}')
        }
        sb.append("}}")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        private fun esc(s: String): String = BootstrapSnapshot.escapeJson(s)

        /** Parses a manifest body; throws JSONException when a required field is missing. */
        fun parse(body: String): UpdateManifest {
            val json = JSONObject(body)
            val release = json.optJSONObject("platforms")?.optJSONObject("android")?.let { a ->
                PlatformRelease(
                    latestVersion = a.getString("latestVersion"),
                    latestBuild = a.getInt("latestBuild"),
                    minSupportedVersion = a.getString("minSupportedVersion"),
                    minSupportedBuild = a.getInt("minSupportedBuild"),
                    url = a.getString("url"),
                    sha256 = a.getString("sha256"),
                    severity = a.getString("severity"),
                    releaseNotes = a.getString("releaseNotes"),
                    publishedAt = a.optStringOrNull("publishedAt"),
                    packageName = a.optStringOrNull("packageName"),
                    signingCertSha256 = a.optStringOrNull("signingCertSha256"),
                )
            }
            return UpdateManifest(
                channel = json.getString("channel"),
                androidRelease = release,
                signature = json.optStringOrNull("signature"),
            )
        }
    }
}
