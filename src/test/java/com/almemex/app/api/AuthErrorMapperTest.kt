/*
 * Checks AuthErrorMapper's two predicates on hand-built ApiExceptions, covering which error codes
 * match at any status and when the message text alone may decide.
 */
package com.almemex.app.api

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthErrorMapperTest {
    @Test
    fun codesMatchAtAnyStatusAndTextOnlyWhereItMay() {
        // Each of these codes counts as invalid credentials even with status 400.
        for (code in listOf("invalid_credentials", "invalid_login", "unauthorized")) {
            assertTrue(code, AuthErrorMapper.isInvalidCredentials(ApiException(400, code, null)))
        }
        // When the code is only the http_<status> fallback, words in the message decide, without
        // regard to case.
        assertTrue(AuthErrorMapper.isInvalidCredentials(ApiException(401, "http_401", "Wrong Password")))
        assertTrue(AuthErrorMapper.isInvalidCredentials(ApiException(401, "http_401", "Incorrect email")))
        // A real code other than those listed means the message is ignored, even if it mentions a
        // wrong password.
        assertFalse(AuthErrorMapper.isInvalidCredentials(ApiException(400, "bad_request", "Wrong password")))
        assertFalse(AuthErrorMapper.isInvalidCredentials(ApiException(401, "session_expired", "Session expired")))

        assertTrue(AuthErrorMapper.isDeviceLimit(ApiException(403, "device_limit", null)))
        // For device limit, the message text matches even when the code is something else.
        assertTrue(AuthErrorMapper.isDeviceLimit(ApiException(409, "conflict", "Device Limit reached")))
        assertFalse(AuthErrorMapper.isDeviceLimit(ApiException(403, "forbidden", "Not allowed")))
    }
}
