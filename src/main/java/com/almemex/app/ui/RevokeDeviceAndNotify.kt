/*
 * Revokes a device through the API on the IO dispatcher, and any failure becomes a generic error
 * toast rather than an exception.
 */
package com.almemex.app.ui

import com.almemex.app.R
import com.almemex.app.api.Api
import com.almemex.app.api.Device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.revokeDeviceAndNotify(device: Device) {
    val ok = withContext(Dispatchers.IO) {
        runCatching { Api.client(this@revokeDeviceAndNotify).deleteDevice(device.id) }.isSuccess
    }
    toast(getString(if (ok) R.string.device_revoked else R.string.unknown_error))
}
