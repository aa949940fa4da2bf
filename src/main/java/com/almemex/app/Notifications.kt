/*
 * Manages the low-importance notification channel and the ongoing notification that keeps a
 * service in the foreground. startForeground creates the channel if it is missing before it builds
 * the notification, so callers need no prior setup. stopForeground drops foreground state and
 * removes the notification together.
 */
package com.almemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** Foreground-service notification. */
object Notifications {
    private const val CHANNEL_ID = "atm_vpn"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when its id is not yet registered, so repeated calls do
        // nothing further.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notif_channel),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
    }

    private fun build(context: Context, text: String): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    fun startForeground(service: Service, id: Int, text: String) {
        ensureChannel(service)
        // Before Android Q no service type applies, so 0 is passed; from Q on the service is
        // declared as special-use.
        val type =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else 0
        ServiceCompat.startForeground(service, id, build(service, text), type)
    }

    fun stopForeground(service: Service) {
        // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
}
