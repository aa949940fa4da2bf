/*
 * Runs the app's update flow under Robolectric, with a MockWebServer answering both the release
 * channel and the download. The channel client is UpdateChecker's static OkHttpClient. The test
 * reads that client and its interceptors list by reflection, routeChannelHere swaps in an
 * interceptor that sends each request made through it to the server's /stable.json, and reset puts
 * the saved list back. Manifests are signed with UpdateSigner, installed before each test and
 * removed after it. Offers are shown with UpdateCoordinator.presentInteractive, and downloadFrom
 * serves the seeded APK bytes and returns the dialog that follows the progress dialog.
 */
package com.almemex.app.updates

import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.almemex.app.Host
import com.almemex.app.R
import com.almemex.app.storage.SessionManager
import com.almemex.app.ui.MainActivity
import com.almemex.app.wg.TunnelController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.crypto.KeyPair
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    /**
     * Started when the test object is built and shut down in reset; its requestCount tells how
     * many requests the app has made.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * Seeded, so the bytes are the same on every run; their hash goes into every offer and
     * manifest.
     */
    private val apk = Random(8).nextBytes(200_000)
    /**
     * Lowercase hex with two digits per byte, which gives 64 characters for SHA-256.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Holds the same values as the android entry in unsignedChannel.
     */
    private val release = PlatformRelease("1.0.4", 20, "1.0.0", 10, "https://dl.example/u.apk", apkSha, "normal", "Faster connect")
    /**
     * get(null) reads a static field, so this is the one client the app shares across tests.
     */
    private val http = UpdateChecker::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null)
    private val interceptors = OkHttpClient::class.java.getDeclaredField("interceptors").apply { isAccessible = true }
    /**
     * The original list, saved so that reset can undo routeChannelHere.
     */
    private val direct = interceptors.get(http)

    @Before
    fun host() {
        Host.prepare("http://127.0.0.1:9")
        UpdateSigner.install()
    }

    @After
    fun reset() {
        UpdateSigner.uninstall()
        // The static client outlives the test, so its interceptors are restored; the tunnel is
        // stopped because one test brings it up.
        TunnelController.disconnect(Host.app)
        interceptors.set(http, direct)
        server.shutdown()
    }

    /** The fixed channel URL is unreachable here: from now on its requests go to the test's server. */
    private fun routeChannelHere() = interceptors.set(http, listOf(Interceptor { it.proceed(it.request().newBuilder().url(server.url("/stable.json")).build()) }))
    /**
     * The channel JSON with no signature; latestBuild is the only part that varies.
     */
    private fun unsignedChannel(latestBuild: Int) = """{"channel":"stable","platforms":{"android":{"latestVersion":"1.0.4",
        "latestBuild":$latestBuild,"minSupportedVersion":"1.0.0","minSupportedBuild":10,"url":"https://dl.example/u.apk",
        "sha256":"$apkSha","severity":"normal","releaseNotes":"Faster connect"}}}"""
    /**
     * The same JSON, signed by UpdateSigner.
     */
    private fun channel(latestBuild: Int) = UpdateSigner.signed(unsignedChannel(latestBuild))

    private fun openMain(): MainActivity {
        // Stored tokens make the launcher go on to the main screen.
        SessionManager.saveAccountTokens("a", "r", "a@b.example", "acc-1")
        val main = Host.follow(Host.launch()) as MainActivity
        // The automatic check that opening the main screen starts (unreachable here) has finished.
        Host.waitFor { !UpdateCoordinator.shouldAutoCheck(main) }
        return main
    }

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    private fun text(d: Dialog) = Host.screenText(d.window!!.decorView).joinToString("\n")
    private fun press(d: AlertDialog, which: Int) {
        d.getButton(which).performClick()
        // Idling the main looper runs the work the click posted before the caller reads the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The update this app is offered, served for download by the test's local server. */
    private fun offer(sha: String = apkSha) = UpdateChecker.evaluate(UpdateSigner.sign(UpdateManifest("stable", release, null)), 19, "com.almemex.app")
        .copy(url = server.url("/u.apk").toString(), sha256 = sha)

    /** Presses [d]'s button that starts the download; returns the dialog shown after the progress dialog, if any. */
    private fun downloadFrom(d: AlertDialog): AlertDialog? {
        // The download body is the seeded APK bytes.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dialogs are found by their place in the shown list: if d is at index 3, the progress
        // dialog is at 4 and any result at 5.
        val at = ShadowDialog.getShownDialogs().indexOf(d)
        // The download is over once the progress dialog exists and has closed.
        Host.waitFor { ShadowDialog.getShownDialogs().let { it.size > at + 1 && !it[at + 1].isShowing } }
        val shown = ShadowDialog.getShownDialogs()
        val progress = shown[at + 1] as AlertDialog
        val last = progress.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(progress.context.getString(R.string.update_downloading_body, 100), last)
        // Null when nothing follows the progress dialog, as when the installer is started
        // directly.
        return shown.getOrNull(at + 2) as AlertDialog?
    }

    @Test
    fun settingsCheckShowsTheResultAndASecondCheckMeanwhileIsBusy() {
        val main = openMain()
        // Opens Settings, where btnCheckUpdates starts a check.
        main.findViewById<BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = R.id.nav_settings
        shadowOf(Looper.getMainLooper()).idle()
        val check = main.findViewById<View>(R.id.btnCheckUpdates)!!
        check.performClick()
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(text(dialog()).contains("Update service unreachable."))

        // A channel that answers slowly keeps the check running while a second one is asked for.
        // It offers build 20, which is the one installed now.
        routeChannelHere()
        // Makes the installed build 20, the same build the channel will offer.
        shadowOf(main.packageManager).getInternalMutablePackageInfo(main.packageName).longVersionCode = 20
        // The one-second header delay keeps this check running while the second one is asked for.
        server.enqueue(MockResponse().setBody(channel(20)).setHeadersDelay(1, TimeUnit.SECONDS))
        val first = dialog()
        check.performClick()
        var second: UpdateChecker.Result? = null
        // Unconfined runs the coroutine at once on this thread up to its first suspension, so
        // second is already set when it is checked. A check asked for while another runs returns
        // the busy message.
        main.lifecycleScope.launch(Dispatchers.Unconfined) { second = UpdateCoordinator.check(main, true, main) }
        assertEquals(main.getString(R.string.update_check_busy), second?.message)
        Host.waitFor { dialog() !== first }
        assertTrue(text(dialog()).contains("You are up to date (v1.0.3 / 20)."))
        // Only one request was made: the busy check never reached the server.
        assertEquals(1, server.requestCount)

        // A newer build, but the channel's manifest carries no signature.
        server.enqueue(MockResponse().setBody(unsignedChannel(21)))
        val upToDate = dialog()
        check.performClick()
        Host.waitFor { dialog() !== upToDate }
        assertTrue(text(dialog()).contains("Update metadata failed verification."))
    }

    @Test
    fun anOfferWarnsWhileTheVpnIsUpAndABadDownloadIsDeletedWithItsReason() {
        val main = openMain()
        // A config holding only a key pair is enough for the tunnel to be up.
        TunnelController.connect(main, Config.Builder().setInterface(Interface.Builder().setKeyPair(KeyPair()).build()).build())
        // The checksum passed is 64 hex digits that do not match the hash of apk; offer keeps
        // release's version and notes but points the download at the local server.
        UpdateCoordinator.presentInteractive(main, offer("00".repeat(32)))
        val shown = text(dialog())
        assertTrue(shown, shown.contains("Update available: 1.0.4 (20).\n\nFaster connect\n\n" + main.getString(R.string.update_no_silent_note)))
        // Accepting while the VPN is up first shows a warning; nothing has been downloaded yet.
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(text(dialog()).contains(main.getString(R.string.update_vpn_warning_body)))
        assertEquals(0, server.requestCount)
        // Confirming the warning starts the download; the hash mismatch is reported and the file
        // removed.
        assertTrue(text(downloadFrom(dialog())!!).contains("APK checksum mismatch — update rejected."))
        val file = File(main.cacheDir, "updates/update.apk")
        assertFalse(file.exists())

        // The right hash, VPN down: straight to the download; the host's package manager cannot
        // parse these bytes as an APK, so the package check refuses and deletes them.
        TunnelController.disconnect(main)
        UpdateCoordinator.presentInteractive(main, offer())
        assertTrue(text(downloadFrom(dialog())!!).contains("Could not parse downloaded APK."))
        assertFalse(file.exists())
    }

    @Test
    fun aVerifiedApkGoesToTheInstallerOrFirstToUnknownSourcesSettings() {
        val main = openMain()
        val file = File(main.cacheDir, "updates/update.apk")
        // The host's part: what the system reads from a signed APK and from the installed app.
        val signer = Signature(ByteArray(32) { it.toByte() })
        // One signature in one SigningInfo is given to both the installed app and the downloaded
        // file's archive info, so their signers match.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }
        val pm = shadowOf(main.packageManager)
        pm.getInternalMutablePackageInfo(main.packageName).signingInfo = signing
        // Archive info is keyed by the path where the app saves the downloaded APK.
        pm.setPackageArchiveInfo(file.absolutePath, PackageInfo().apply { packageName = main.packageName; signingInfo = signing })

        // Without install permission, a verified download first asks to allow unknown sources;
        // accepting opens the system page for this package.
        pm.setCanRequestPackageInstalls(false)
        UpdateCoordinator.presentInteractive(main, offer())
        val ask = downloadFrom(dialog())!!
        assertTrue(text(ask).contains(main.getString(R.string.update_allow_unknown_sources)))
        press(ask, DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.almemex.app", settings.dataString)

        // With permission, no dialog follows the download. The installer is started on a content
        // URI for the cached file with read permission granted, and the file is kept.
        pm.setCanRequestPackageInstalls(true)
        UpdateCoordinator.presentInteractive(main, offer())
        assertEquals(null, downloadFrom(dialog()))
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.almemex.app.updates/updates/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(file.exists())
    }

    @Test
    fun theAutomaticCheckRunsAtMostEvery12hAndItsNotificationReopensTheCheck() {
        // Routed before the main screen opens, so the automatic check reaches the server.
        routeChannelHere()
        // Three responses, one for each of the three checks this test expects.
        repeat(3) { server.enqueue(MockResponse().setBody(channel(20))) }
        val main = openMain()
        assertEquals(1, server.requestCount)
        // The automatic check shows its offer as a notification, whose intent carries
        // EXTRA_SHOW_UPDATE.
        val note = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val reopen = shadowOf(note.contentIntent).savedIntent
        assertTrue(reopen.getBooleanExtra(UpdateCoordinator.EXTRA_SHOW_UPDATE, false))

        // A second main screen within 12 hours makes no new request.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, server.requestCount)
        // 12 h pass (the app reads the wall clock, which Robolectric does not move).
        val last = main.getSharedPreferences("atm_updates", 0).getLong("last_check_ms", 0)
        // Moving the saved last-check time back 12 hours makes the next start check again.
        main.getSharedPreferences("atm_updates", 0).edit().putLong("last_check_ms", last - 12 * 3600_000).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.waitFor { server.requestCount == 2 && !UpdateCoordinator.shouldAutoCheck(main) }
        // The automatic check opens no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // Delivering the notification's intent runs a fresh check, the third request, and shows
        // the offer in a dialog.
        again.newIntent(reopen)
        Host.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(3, server.requestCount)
        assertTrue(text(dialog()).contains("Update available: 1.0.4 (20)."))
    }
}
