package com.almemex.app.updates

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.almemex.app.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException

/**
 * Blocking update check for the Android client against the stable channel manifest.
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"

    /**
     * These limits bound how long the blocking check waits: 12 seconds to connect and 20 seconds
     * per read.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    data class Result(
        val available: Boolean,
        val message: String,
        val latestVersion: String? = null,
        val latestBuild: Int? = null,
        val url: String? = null,
        val sha256: String? = null,       // download integrity
        val severity: String? = null,
        val releaseNotes: String? = null,
        val packageName: String? = null,  // package the update targets
        val signingCertSha256: String? = null,
        val manifest: UpdateManifest? = null,
        val blocked: Boolean = false      // rejected (verification/package/downgrade)
    )

    /**
     * Pure evaluation of a manifest against this app (no network). Enforces: verified metadata,
     * HTTPS URL, matching package, no downgrade outside the beta channel, minSupported note.
     */
    fun evaluate(
        manifest: UpdateManifest,
        localBuild: Int,
        applicationId: String,
    ): Result {
        // With no Android entry the result is not blocked and has no manifest attached.
        val plat = manifest.android()
            ?: return Result(false, "No Android release on this channel.")

        // manifest verification
        if (!ManifestVerifier.accept(manifest, plat.severity)) {
            // Checks run in order, so the first failing check decides the message.
            return Result(false, "Update metadata failed verification.", blocked = true, manifest = manifest)
        }

        // HTTPS required
        if (!plat.url.startsWith("https://", ignoreCase = true)) {
            return Result(false, "Update URL must be HTTPS.", blocked = true, manifest = manifest)
        }

        // reject a release for another package
        val wantPackage = plat.packageName ?: applicationId
        // A manifest without packageName defaults to this applicationId, so this check passes for
        // it.
        if (wantPackage != applicationId) {
            return Result(false, "Update targets a different package.", blocked = true, manifest = manifest)
        }

        // no downgrade: local build newer than the channel (beta channel exempt)
        if (localBuild > plat.latestBuild && !manifest.channel.equals("beta", ignoreCase = true)) {
            // This still reports the channel's latest version and build so the caller can show
            // what the channel offers.
            return Result(
                false,
                "You are on a newer build than the channel (downgrade blocked).",
                blocked = true, latestVersion = plat.latestVersion, latestBuild = plat.latestBuild,
                manifest = manifest
            )
        }

        // Version comparison: version name is advisory, build code is comparable.
        if (localBuild >= plat.latestBuild) {
            // Reached when the builds are equal, or on the beta channel when the local build is
            // newer, since the beta channel skips the downgrade block.
            return Result(
                false,
                "You are up to date (v${BuildConfig.VERSION_NAME} / $localBuild).",
                latestVersion = plat.latestVersion, latestBuild = plat.latestBuild,
                manifest = manifest
            )
        }

        // This is advisory only, and the update is offered either way. For example, local build 19
        // with minSupportedBuild 20 appends the note.
        val atMin = localBuild < plat.minSupportedBuild
        val note = if (atMin) " This build is below the minimum supported version." else ""
        return Result(
            available = true,
            message = "Update available: ${plat.latestVersion} (${plat.latestBuild}).$note",
            latestVersion = plat.latestVersion,
            latestBuild = plat.latestBuild,
            url = plat.url,
            sha256 = plat.sha256,
            severity = plat.severity,
            releaseNotes = plat.releaseNotes,
            packageName = wantPackage,
            signingCertSha256 = plat.signingCertSha256,
            manifest = manifest
        )
    }

    /** Network fetch then evaluate. Must run off the main thread. Fails open. */
    fun checkBlocking(context: Context? = null): Result {
        return try {
            val manifest = fetchManifest("https://updates.example/updates/channels/stable.json")
            evaluate(
                manifest = manifest,
                // The installed build, so an update that has been installed is not offered again.
                localBuild = context?.let {
                    PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)).toInt()
                } ?: BuildConfig.VERSION_CODE,
                applicationId = BuildConfig.APPLICATION_ID
            )
        } catch (e: Exception) {
            // fail open: In case of update source outage, normal user use should not be blocked.
            Log.i(TAG, "update check fail-open: ${e.message}")
            // Every failure ends here, including URL scheme rejections, HTTP errors, an empty body
            // and parse errors. It is not marked blocked and carries no manifest.
            Result(false, "Update service unreachable.")
        }
    }

    // Only HTTPS manifests are fetched; localhost and file: URLs pass the first check but are rejected after it.
    @Throws(IOException::class, JSONException::class)
    fun fetchManifest(url: String): UpdateManifest {
        require(url.startsWith("https://", ignoreCase = true) ||
            url.startsWith("http://127.0.0.1") || url.startsWith("file:")) {
            "Manifest URL must be HTTPS"
        }
        check(url.startsWith("https://", ignoreCase = true)) { "unsupported manifest URL scheme" }
        val request = Request.Builder().url(url).get()
            .header("Accept", "application/json").build()
        // The use block closes the response on every path, including the throws inside it.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            // A missing body becomes an empty string, which the blank check then rejects.
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) throw IllegalStateException("empty manifest")
            return UpdateManifest.parse(body)
        }
    }
}
