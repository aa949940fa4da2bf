package com.almemex.app.ui

import com.almemex.app.api.Api
import com.almemex.app.api.Device

/**
 * Lists the devices, wrapping any failure in the [Result]; runs on the caller's dispatcher.
 */
internal suspend fun MainActivity.listDevicesResult(): Result<List<Device>> =
    runCatching { Api.client(this).listDevices() }
