package com.almemex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.almemex.app.storage.AppPrefs
import com.almemex.stubs.AndroidKeyStoreStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part around the app on Robolectric: the Keystore stand-in, the user's VPN consent,
 * the API URL setting, launching activities as the system does, and reading the screen.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    fun prepare(apiBaseUrl: String) {
        AndroidKeyStoreStub.install()
        ShadowVpnService.setPrepareResult(null)
        AppPrefs(app).setBaseUrl(apiBaseUrl)
    }

    /** Opens the manifest's launcher activity, or the activity [intent] names. */
    fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Opens the activity that [from] started last, as the system would. */
    fun follow(from: Activity): Activity = launch(shadowOf(from).nextStartedActivity!!)

    /** Runs the main looper until [done] holds; the app's background work runs on real threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The texts of the shown text views, in screen order. */
    fun screenText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenText(activity: Activity): List<String> = screenText(activity.window.decorView)
}
