package com.almemex.app.updates

import android.content.Context
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the update APK into the cache folder `updates/` (shared by the FileProvider).
 * Blocking; must run off the main thread. The caller checks the SHA-256 with [ApkIntegrity].
 */
object UpdateDownloader {
    private val http = OkHttpClient()

    /** [contentLength] is -1 when the server does not send one. */
    data class Progress(
        val bytesRead: Long,
        val contentLength: Long
    )

    fun download(
        context: Context,
        url: String,
        @Suppress("UNUSED_PARAMETER") sha256: String,
        onProgress: (Progress) -> Unit
    ): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "update.apk")
        val request = Request.Builder().url(url).get().build()
        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                val body = response.body ?: throw IllegalStateException("empty download")
                val contentLength = body.contentLength()
                var bytesRead = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            bytesRead += n
                            onProgress(Progress(bytesRead, contentLength))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // No partial APK is left behind.
            file.delete()
            throw e
        }
        return file
    }
}
