package com.almemex.app.session

import com.almemex.app.api.ApiClient
import com.almemex.app.api.ApiException
import com.almemex.app.api.AuthErrorMapper
import com.almemex.app.storage.SessionManager
import com.wireguard.crypto.KeyPair

/**
 * Registers the device tunnel key for account sessions.
 *
 * Family sessions never create a device. Account users reuse local keys when present, otherwise
 * create a new device. Returns true when the account's device limit was reached.
 */
object AccountDeviceRegistrar {
    fun hasLocalDevice(): Boolean =
        !SessionManager.deviceId().isNullOrEmpty() && SessionManager.wgPrivateKey() != null

    fun tryRegister(api: ApiClient, deviceName: String): Boolean {
        if (SessionManager.isFamilyDevice() || hasLocalDevice()) return false
        return try {
            val keys = KeyPair()
            val dto = api.createDevice(deviceName, "android", keys.publicKey.toBase64())
            SessionManager.saveDevice(dto.id, deviceName, keys.privateKey.toBase64(), keys.publicKey.toBase64())
            false
        } catch (e: ApiException) {
            if (AuthErrorMapper.isDeviceLimit(e)) true else throw e
        }
    }
}
