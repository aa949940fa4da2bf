package com.almemex.app.updates

/** Latest and minimum-supported build metadata for one platform. */
data class PlatformRelease(
    val latestVersion: String,
    val latestBuild: Int,
    val minSupportedVersion: String,
    val minSupportedBuild: Int,
    val url: String,
    val sha256: String,
    val severity: String,
    val releaseNotes: String,
    val publishedAt: String? = null,
    val packageName: String? = null,
    val signingCertSha256: String? = null
)
