package com.almemex.app

import com.almemex.stubs.ApiStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the API stand-in, launches the app from its manifest's
 * launcher activity and prints what the first screen shows. Not a test; Surefire runs it only
 * when named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val stub = ApiStub.start(Integer.getInteger("api.port", 0))
        println("API stand-in: ${stub.baseUrl()}")
        Host.prepare(stub.baseUrl())
        val screen = Host.launch()
        println("${screen.javaClass.simpleName} shows:")
        Host.screenText(screen).forEach { println("  $it") }
        stub.stop()
    }
}
