/*
 * Declares access and refresh token storage plus a callback for authentication failure.
 */
package com.almemex.app.api

interface SessionProvider {
    fun accessToken(): String?
    fun refreshToken(): String?
    fun saveTokens(accessToken: String, refreshToken: String?)
    fun onAuthFailed()
}
