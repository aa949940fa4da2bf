/*
 * Runs ApiClient against a MockWebServer with an in-memory SessionProvider, checking error
 * mapping, the single refresh-and-retry on 401, session end on a refused refresh, and that login
 * never refreshes. Replies are queued in the order the client will consume them, and takeRequest
 * reads the requests back in that same order.
 */
package com.almemex.app.api

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The fake session stores tokens in fields so tests can check the rotation, and counts
     * onAuthFailed calls in failed.
     */
    private val session = object : SessionProvider {
        var access: String? = "old-access"
        var refresh: String? = "old-refresh"
        var failed = 0
        override fun accessToken() = access
        override fun refreshToken() = refresh
        override fun saveTokens(accessToken: String, refreshToken: String?) {
            access = accessToken
            refresh = refreshToken
        }
        override fun onAuthFailed() {
            failed++
        }
    }
    // A trailing slash in the setting must not double the slash before the path.
    private val client = ApiClient({ server.url("/").toString() }, session)

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * The throw after fail is only there so the function ends in a non-returning statement. fail
     * itself already throws.
     */
    private fun expectApiError(block: () -> Unit): ApiException {
        try {
            block()
        } catch (e: ApiException) {
            return e
        }
        fail("no ApiException")
        throw AssertionError()
    }

    @Test
    fun errorRepliesBecomeApiExceptionsWithTheBodysCode() {
        // A 403 goes through the token path without triggering a refresh, and the error code from
        // the body drives AuthErrorMapper.
        reply(403, """{"error":"device_limit","message":"Device limit reached"}""")
        val limit = expectApiError { client.createDevice("Phone", "android", "key") }
        assertEquals(403, limit.status)
        assertTrue(AuthErrorMapper.isDeviceLimit(limit))
        val sent = server.takeRequest()
        assertEquals("Bearer old-access", sent.getHeader("Authorization"))
        assertEquals("/v1/devices", sent.path)

        reply(500, "not json")
        assertEquals("http_500", expectApiError { client.listServers() }.code)

        // Once the server is stopped, the connection failure reaches the caller as a plain
        // IOException.
        server.shutdown()
        try {
            client.listServers()
            fail("no IOException")
        } catch (_: IOException) {
        }
    }

    @Test
    fun a401RefreshesOnceAndRetries() {
        // Three replies are consumed in order: the original 401, the refresh answer, and the
        // retried list request.
        reply(401, """{"error":"unauthorized"}""")
        reply(200, """{"accessToken":"new-access","refreshToken":"new-refresh"}""")
        reply(200, """{"servers":[{"id":"s1","name":"Node 1"}]}""")

        assertEquals(listOf("s1"), client.listServers().map { it.id })
        server.takeRequest()
        assertEquals("/v1/auth/refresh", server.takeRequest().path)
        assertEquals("Bearer new-access", server.takeRequest().getHeader("Authorization"))
        assertEquals("new-refresh", session.refresh)
        assertEquals(0, session.failed)
    }

    @Test
    fun aRefusedRefreshEndsTheSession() {
        // Both the call and the refresh get 401, so the client throws session_expired and calls
        // onAuthFailed once.
        reply(401, "{}")
        reply(401, """{"error":"invalid_refresh"}""")
        val e = expectApiError { client.getMe() }
        assertEquals("session_expired", e.code)
        assertEquals(1, session.failed)

        // With no refresh token, refreshed returns false without sending anything. That leaves 3
        // requests in total: 2 from the first call and 1 from the second.
        session.refresh = null
        reply(401, "{}")
        assertEquals("session_expired", expectApiError { client.getMe() }.code)
        assertEquals(2, session.failed)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun loginAnswersItsOwn401() {
        // login uses send with no token, so its 401 keeps the server's code and no refresh request
        // follows.
        reply(401, """{"error":"invalid_credentials","message":"Wrong password"}""")
        val e = expectApiError { client.login("a@b.example", "x") }
        assertTrue(AuthErrorMapper.isInvalidCredentials(e))
        assertEquals(0, session.failed)
        assertEquals(1, server.requestCount)
        assertNull(server.takeRequest().getHeader("Authorization"))
    }
}
