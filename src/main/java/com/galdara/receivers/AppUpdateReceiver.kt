/*
 * Reacts to the app's own package being replaced by an update. On that broadcast, and no other, it
 * fetches every notification channel the app has created and deletes each one by its id.
 */
package com.galdara.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED == intent.action) {
            deleteAllNotificationChannels(context)
        }
    }

    private fun deleteAllNotificationChannels(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = notificationManager.notificationChannels
        for (channel in channels) {
            notificationManager.deleteNotificationChannel(channel.id)
        }
    }
}
