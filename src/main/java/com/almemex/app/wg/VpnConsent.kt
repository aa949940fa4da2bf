/*
 * Treats VPN consent as granted when VpnService.prepare returns null.
 */
package com.almemex.app.wg

import android.content.Context
import android.net.VpnService

object VpnConsent {
    fun isGranted(context: Context): Boolean = VpnService.prepare(context.applicationContext) == null
}
