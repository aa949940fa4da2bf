/*
 * Wraps each REST endpoint as one blocking method that builds a JSON body, sends it and parses the
 * reply into a model type. Most endpoints go through call, which attaches the session's bearer
 * token and, on a 401, runs refreshed to rotate the tokens under a lock on the session before
 * retrying once. Login, register, invite acceptance and the refresh request itself go straight to
 * send with no token. send is the only place that talks to OkHttp; it turns any non-2xx reply into
 * an ApiException.
 */
package com.almemex.app.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Blocking client for the REST API under `/v1/`. Errors come back as `{"error":"code","message":"…"}`
 * and are thrown as [ApiException]; IOException reaches the caller unchanged.
 */
class ApiClient(
    private val baseUrl: () -> String,
    private val session: SessionProvider,
) {
    /**
     * Sent without a token through send, so a 401 here (for example a wrong password) is thrown
     * as-is and never starts a refresh.
     */
    fun login(email: String, password: String): AuthResult =
        AuthResult.from(obj(send("POST", "/v1/auth/login", creds(email, password), null)))

    fun register(email: String, password: String): AuthResult =
        AuthResult.from(obj(send("POST", "/v1/auth/register", creds(email, password), null)))

    fun logout() {
        call("POST", "/v1/auth/logout", JSONObject())
    }

    fun getMe(): AccountInfo = AccountInfo.from(obj(call("GET", "/v1/me")))

    fun startTrial(deviceId: String) {
        call("POST", "/v1/trial/start", JSONObject().put("deviceId", deviceId))
    }

    fun createDevice(name: String, platform: String, wgPublicKey: String): Device =
        Device.from(obj(call("POST", "/v1/devices", device(name, platform, wgPublicKey))))

    /**
     * A reply without the "devices" array gives an empty list rather than an error.
     */
    fun listDevices(): List<Device> = list("/v1/devices", "devices", DeviceFromJson)

    fun deleteDevice(id: String) {
        call("DELETE", "/v1/devices/$id")
    }

    fun listServers(): List<Server> = list("/v1/servers", "servers", ServerFromJson)

    fun getVpnConfig(deviceId: String): VpnConfigResult =
        VpnConfigResult.from(obj(call("GET", "/v1/devices/$deviceId/config")))

    /**
     * A null serverId is sent as an explicit JSON null, so the key is always present in the body.
     */
    fun reassign(deviceId: String, serverId: String?): VpnConfigResult =
        VpnConfigResult.from(
            obj(call("POST", "/v1/devices/$deviceId/reassign", JSONObject().put("serverId", serverId ?: JSONObject.NULL))),
        )

    /** Null when the reply is not a valid snapshot. */
    fun getBootstrapSnapshot(): BootstrapSnapshot? =
        try {
            // A reply that is not a JSON object also ends up here as JSONException and gives null,
            // while an ApiException or IOException still reaches the caller.
            BootstrapSnapshot.from(obj(call("GET", "/v1/bootstrap")))
        } catch (_: JSONException) {
            null
        }

    fun listMembers(): List<Member> = list("/v1/family/members", "members", MemberFromJson)

    fun deleteMember(id: String) {
        call("DELETE", "/v1/family/members/$id")
    }

    fun createInvite(label: String): Invite =
        Invite.from(obj(call("POST", "/v1/family/invites", JSONObject().put("memberLabel", label))))

    fun listInvites(): List<Invite> = list("/v1/family/invites", "invites", InviteFromJson)

    fun deleteInvite(id: String) {
        call("DELETE", "/v1/family/invites/$id")
    }

    fun acceptInvite(token: String, label: String?, deviceName: String, platform: String, wgPublicKey: String): AcceptResult {
        // The body is the same one createDevice sends plus the invite token and label. A null
        // label is written as JSON null rather than left out.
        val body = device(deviceName, platform, wgPublicKey).put("token", token).put("label", label ?: JSONObject.NULL)
        return AcceptResult.from(obj(send("POST", "/v1/family/invites/accept", body, null)))
    }

    private fun creds(email: String, password: String) = JSONObject().put("email", email).put("password", password)

    private fun device(name: String, platform: String, key: String) =
        JSONObject().put("name", name).put("platform", platform).put("wgPublicKey", key)

    private fun obj(body: String) = JSONObject(body)

    /**
     * Every list endpoint shares this. The array is read from the key named by the caller, and if
     * the key is missing the result is an empty list.
     */
    private fun <T> list(path: String, key: String, map: (JSONObject) -> T): List<T> =
        obj(call("GET", path)).optJSONArray(key)?.mapObjects(map).orEmpty()

    /** An authenticated call: a 401 refreshes the tokens once and retries, else ends the session. */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        // The token is read once before sending. refreshed compares it with the current token to
        // see whether another thread has already rotated it.
        val token = session.accessToken()
        try {
            return send(method, path, body, token)
        } catch (e: ApiException) {
            // Anything other than a 401 is rethrown unchanged. A 401 sent with no token is
            // rethrown too, because there is nothing to refresh.
            if (e.status != 401 || token == null) throw e
        }
        if (!refreshed(token)) {
            session.onAuthFailed()
            throw ApiException(401, "session_expired", "Session expired. Please sign in again.")
        }
        // Only one retry is made. If the new token also gets a 401, that ApiException goes to the
        // caller without calling onAuthFailed.
        return send(method, path, body, session.accessToken())
    }

    // Serialized so parallel calls do not spend the same (rotating) refresh token twice.
    private fun refreshed(used: String): Boolean = synchronized(session) {
        // If the stored token differs from the one that just failed, another call has already
        // refreshed it, so the retry simply uses the newer token.
        if (session.accessToken().let { it != null && it != used }) return true
        val refresh = session.refreshToken() ?: return false
        val result = try {
            AuthResult.from(obj(send("POST", "/v1/auth/refresh", JSONObject().put("refreshToken", refresh), null)))
        } catch (_: ApiException) {
            return false
        }
        // If the refresh reply carries no new refresh token, the old one is kept.
        session.saveTokens(result.accessToken, result.refreshToken ?: refresh)
        true
    }

    private fun send(method: String, path: String, body: JSONObject?, token: String?): String {
        val request = Request.Builder()
            .url(baseUrl().trimEnd('/') + path)
            .method(method, body?.toString()?.toRequestBody(JSON))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) return text
            // A non-JSON error body gives null here, so the code falls back to "http_<status>",
            // e.g. "http_500". An empty status message becomes a null message.
            val err = runCatching { JSONObject(text) }.getOrNull()
            throw ApiException(
                response.code,
                err?.optStringOrNull("error") ?: "http_${response.code}",
                err?.optStringOrNull("message") ?: response.message.ifEmpty { null },
            )
        }
    }

    private companion object {
        /**
         * One OkHttpClient and one media type are shared by every ApiClient instance.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
        val http = OkHttpClient()
    }
}
