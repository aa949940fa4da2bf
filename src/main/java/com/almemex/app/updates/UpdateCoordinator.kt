/*
 * Runs update checks and leads the user from a found update to the system installer. A check
 * claims a process-wide busy flag, runs the blocking checker on the IO dispatcher and stores the
 * check time. It then posts a notification for automatic checks, or shows dialogs on the main
 * thread for interactive ones. From the "available" dialog the chain goes through an optional VPN
 * warning, a worker-thread download with a progress dialog, a hash check, a package and signer
 * check, and finally the installer handoff. The stored timestamp is shared by shouldAutoCheck and
 * markChecked, so any completed check also resets the automatic throttle.
 */
package com.almemex.app.updates

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.almemex.app.BuildConfig
import com.almemex.app.R
import com.almemex.app.ui.MainActivity
import com.almemex.app.wg.VpnManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Single entry point for update checks and install UX. **Never** installs APKs silently:
 * [handoffInstaller] only opens the system installer via [UpdateInstaller].
 *
 * Auto (throttled) checks only post a notification when an update is available. Interactive checks
 * offer download + verify + install handoff; the user confirms in the system installer.
 */
object UpdateCoordinator {

    private const val TAG = "UpdateCoordinator"
    private const val PREFS = "atm_updates"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    /**
     * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private const val PERIOD_MS = 12L * 60L * 60L * 1000L
    private const val CHANNEL_ID = "atm_updates"
    /**
     * A fixed id means a later update notification replaces the earlier one instead of stacking.
     */
    private const val NOTIF_ID = 7101
    /**
     * A boolean extra put on the notification's launch intent; it is public so the receiving side
     * can test for it.
     */
    const val EXTRA_SHOW_UPDATE = "atm_show_update"

    /**
     * Guards check so that only one runs at a time in the process; the finally block in check
     * always clears it.
     */
    private val checkInFlight = AtomicBoolean(false)

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when missing, so calling this before every notification
        // costs one lookup.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.update_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
    }

    fun shouldAutoCheck(context: Context): Boolean {
        // A missing key reads as 0, so the first call ever returns true. If the last check was at
        // T, this returns false at T+11h and true at T+12h. A clock set earlier than T gives a
        // negative difference and false.
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_CHECK_MS, 0L)
        return (System.currentTimeMillis() - last) >= PERIOD_MS
    }

    fun markChecked(context: Context) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * [interactive] with a non-null [activity] → dialog after check. Non-interactive checks notify
     * only when an update is available.
     */
    suspend fun check(context: Context, interactive: Boolean, activity: Activity? = null): UpdateChecker.Result {
        // compareAndSet claims the flag atomically. A concurrent caller gets a busy result with
        // available=false, and gets no dialog or notification and no timestamp update.
        if (!checkInFlight.compareAndSet(false, true)) {
            return UpdateChecker.Result(available = false, message = context.getString(R.string.update_check_busy))
        }
        try {
            // If the checker throws, markChecked is skipped and the exception reaches the caller
            // after finally releases the flag.
            val result = withContext(Dispatchers.IO) { UpdateChecker.checkBlocking(context) }
            // Interactive checks and checks that find no update also reset the throttle.
            markChecked(context)
            // An interactive call with a null activity produces neither a notification nor a
            // dialog; only the result is returned.
            if (result.available && !interactive) {
                showUpdateNotification(context, result)
            }
            if (interactive && activity != null) {
                // Dialogs must be built on the main thread, so this switch is needed when check is
                // called from a background context.
                withContext(Dispatchers.Main) {
                    presentInteractive(activity, result)
                }
            }
            return result
        } finally {
            checkInFlight.set(false)
        }
    }

    /** True if either tunnel backend reports that it is up. */
    fun isVpnActive(): Boolean = VpnManager.isTunnelUp()

    /**
     * The blocked case is tested first, so a blocked result never reaches the download dialog even
     * when available is true.
     */
    internal fun presentInteractive(activity: Activity, result: UpdateChecker.Result) {
        when {
            result.blocked -> {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            !result.available -> {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            else -> showUpdateAvailableDialog(activity, result)
        }
    }

    fun showUpdateAvailableDialog(activity: Activity, result: UpdateChecker.Result) {
        // Null or blank notes become empty, and then the body is just the message plus the
        // no-silent-install note.
        val notes = result.releaseNotes?.takeIf { it.isNotBlank() }.orEmpty()
        val body = buildString {
            append(result.message)
            if (notes.isNotEmpty()) {
                append("\n\n")
                append(notes)
            }
            append("\n\n")
            append(activity.getString(R.string.update_no_silent_note))
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(body)
            .setNegativeButton(R.string.update_later, null)
            .setPositiveButton(R.string.update_action) { _, _ ->
                confirmVpnThenDownload(activity, result)
            }
            .show()
    }

    /**
     * With a tunnel up, the user has to confirm a second time before the download starts;
     * otherwise the download starts at once.
     */
    private fun confirmVpnThenDownload(activity: Activity, result: UpdateChecker.Result) {
        if (!isVpnActive()) {
            startDownloadInstall(activity, result)
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_vpn_warning_title)
            .setMessage(R.string.update_vpn_warning_body)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.update_continue) { _, _ ->
                startDownloadInstall(activity, result)
            }
            .show()
    }

    private fun startDownloadInstall(activity: Activity, result: UpdateChecker.Result) {
        // A result without a URL or hash ends here with no dialog and no message.
        val url = result.url ?: return
        val sha = result.sha256 ?: return
        // The dialog can't be dismissed by back or an outside tap; only its Cancel button closes
        // it, and that closing sets the cancel flag below.
        val progress = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_downloading_title)
            .setMessage(activity.getString(R.string.update_downloading_body, 0))
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { d, _ -> d.dismiss() }
            .create()
        progress.show()

        Thread {
            val cancelled = AtomicBoolean(false)
            // The flag is read only after download returns, so Cancel doesn't stop the transfer;
            // it only discards the file afterward.
            progress.setOnDismissListener { cancelled.set(true) }
            try {
                val apk = UpdateDownloader.download(activity, url, sha) { p ->
                    if (p.contentLength > 0) {
                        // Only shown when the length is known. For example, 3,000,000 of
                        // 12,000,000 bytes gives 25, and the clamp keeps the value within 0 to
                        // 100. With an unknown length the text stays at 0%.
                        val pct = ((p.bytesRead * 100) / p.contentLength).toInt().coerceIn(0, 100)
                        activity.runOnUiThread {
                            // The isShowing check skips updates that arrive after the dialog has
                            // been dismissed.
                            if (progress.isShowing) {
                                progress.setMessage(
                                    activity.getString(R.string.update_downloading_body, pct),
                                )
                            }
                        }
                    }
                }
                if (cancelled.get()) {
                    runCatching { apk.delete() }
                    return@Thread
                }
                // The hash is verified before the package and signer; each failure deletes the APK
                // and shows the checker's message.
                val hashCheck = ApkIntegrity.verifyFileHash(apk, sha)
                if (!hashCheck.ok) {
                    apk.delete()
                    activity.runOnUiThread {
                        progress.dismiss()
                        toastDialog(activity, hashCheck.message)
                    }
                    return@Thread
                }
                // When the result names no package, the APK must match this app's own application
                // id.
                val signCheck = ApkIntegrity.verifyPackageAndSigner(
                    activity,
                    apk,
                    result.packageName ?: BuildConfig.APPLICATION_ID,
                    result.signingCertSha256,
                )
                if (!signCheck.ok) {
                    apk.delete()
                    activity.runOnUiThread {
                        progress.dismiss()
                        toastDialog(activity, signCheck.message)
                    }
                    return@Thread
                }
                // The handoff starts activities and may show a dialog, so it runs on the UI
                // thread.
                activity.runOnUiThread {
                    progress.dismiss()
                    handoffInstaller(activity, apk)
                }
            } catch (t: Exception) {
                // Any exception from the download or the checks lands here, and "error" stands in
                // for a null message.
                Log.w(TAG, "download/install failed: ${t.message}")
                activity.runOnUiThread {
                    if (progress.isShowing) progress.dismiss()
                    toastDialog(activity, activity.getString(R.string.update_failed, t.message ?: "error"))
                }
            }
        }.start()
    }

    /**
     * Hands the verified APK to the system installer, or first asks the user to allow installs from
     * unknown sources. The system installer asks the user to confirm.
     */
    private fun handoffInstaller(activity: Activity, apk: File) {
        // Without install permission the user is sent to settings. Nothing here resumes the
        // handoff afterward, so the update has to be started again.
        if (!UpdateInstaller.canRequestPackageInstalls(activity)) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_allow_unknown_sources)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.update_open_settings) { _, _ ->
                    activity.startActivity(UpdateInstaller.unknownSourcesSettingsIntent(activity))
                }
                .show()
            return
        }
        try {
            // startActivity can throw, for example when nothing handles the intent; the error is
            // shown in a dialog instead of crashing.
            activity.startActivity(UpdateInstaller.installIntent(activity, apk))
        } catch (e: Exception) {
            toastDialog(activity, activity.getString(R.string.update_failed, e.message ?: "error"))
        }
    }

    private fun toastDialog(activity: Activity, message: String) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showUpdateNotification(context: Context, result: UpdateChecker.Result) {
        ensureChannel(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_SHOW_UPDATE, true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every update notification shares one
        // PendingIntent and replaces its extras.
        val pending = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A missing version shows as "?" and a missing build as 0 in the text.
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(context.getString(R.string.update_available_title))
            .setContentText(
                context.getString(
                    R.string.update_notif_body,
                    result.latestVersion ?: "?",
                    result.latestBuild ?: 0,
                ),
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Any exception from posting is swallowed, so the notification can't make an automatic
        // check fail.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIF_ID, n) }
    }
}
