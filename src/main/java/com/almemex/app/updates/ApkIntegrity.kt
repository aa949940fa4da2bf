/*
 * Checks a downloaded APK before it is installed as an update. A streamed SHA-256 of the whole
 * file is compared with an expected hex string. PackageManager parses the archive so its package
 * name and signing certificates can be compared with the running app. Certificates become sets of
 * lowercase hex SHA-256 digests, read from signing info on API 28 and above and from the older
 * signatures array below it, so the APK and installed sets compare as strings. Each check returns
 * a Result, and the first failed condition ends it.
 */
package com.almemex.app.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object ApkIntegrity {
    private const val TAG = "ApkIntegrity"

    data class Result(
        val ok: Boolean,
        val message: String
    )

    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val bytesRead = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (bytesRead <= 0) break
                digest.update(buffer, 0, bytesRead)
            }
        }
        /**
         * Each byte becomes two lowercase hex digits (for example -1 becomes ff), giving 64
         * characters for SHA-256.
         */
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    fun verifyFileHash(file: File, expectedSha256: String): Result {
        // An absent or zero-length file is rejected before any hashing.
        if (!file.isFile || file.length() <= 0L) {
            return Result(false, "Downloaded APK is missing or empty.")
        }

        val actual = sha256Hex(file)
        // Case is ignored so an uppercase expected hash still matches the lowercase output of
        // sha256Hex.
        return if (actual.equals(expectedSha256, ignoreCase = true)) {
            Result(true, "SHA-256 OK")
        } else {
            Log.w(TAG, "SHA mismatch expected=$expectedSha256 actual=$actual")
            Result(false, "APK checksum mismatch — update rejected.")
        }
    }

    fun verifyPackageAndSigner(
        context: Context,
        apkFile: File,
        expectedPackage: String,
        expectedSigningCertSha256: String?
    ): Result {
        val packageManager = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        // A null here means the file could not be parsed as an APK.
        val info = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
            ?: return Result(false, "Could not parse downloaded APK.")

        info.applicationInfo?.sourceDir = apkFile.absolutePath
        info.applicationInfo?.publicSourceDir = apkFile.absolutePath

        val packageName = info.packageName
        if (packageName != expectedPackage) {
            return Result(false, "Package name mismatch ($packageName).")
        }

        val apkDigests = signingCertDigests(info)
        if (apkDigests.isEmpty()) {
            return Result(false, "Downloaded APK has no signing certificates.")
        }

        val installedDigests = installedSigningCertDigests(context)
        if (installedDigests.isEmpty()) {
            return Result(false, "Could not read installed app signing identity.")
        }

        // At least one APK digest must appear among the installed digests, so one shared
        // certificate is enough.
        val matchesInstalled = apkDigests.any { it in installedDigests }
        if (!matchesInstalled) {
            return Result(false, "APK signing identity does not match the installed app.")
        }

        // The pin is optional: null or blank skips it. It is lowercased to match bytesToHex
        // output.
        if (!expectedSigningCertSha256.isNullOrBlank()) {
            val pinned = expectedSigningCertSha256.lowercase(Locale.US)
            if (apkDigests.none { it == pinned }) {
                return Result(false, "APK signing certificate does not match release pin.")
            }
        }

        return Result(true, "Package and signing identity OK")
    }

    private fun installedSigningCertDigests(context: Context): Set<String> {
        val packageManager = context.packageManager
        return try {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            }
            signingCertDigests(info)
        } catch (e: Exception) {
            Log.w(TAG, "installed certs: ${e.message}")
            emptySet()
        }
    }

    private fun signingCertDigests(info: PackageInfo): Set<String> {
        // One MessageDigest is reused, because digest() resets it after each certificate.
        val digest = MessageDigest.getInstance("SHA-256")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo ?: return emptySet()
            // With several signers the current signers are hashed; with one signer, its whole
            // certificate history is hashed, including rotated-out certificates.
            val signers = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
            return signers.map { signer ->
                bytesToHex(digest.digest(signer.toByteArray()))
            }.toSet()
        }

        @Suppress("DEPRECATION")
        val signatures = info.signatures ?: return emptySet()
        return signatures.map { sig ->
            bytesToHex(digest.digest(sig.toByteArray()))
        }.toSet()
    }

    private fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { byte -> "%02x".format(byte) }
}
