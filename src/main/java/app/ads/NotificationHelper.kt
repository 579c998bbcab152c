/*
 * Builds an ongoing notification that reopens NavigationDrawer, and creates its silent,
 * low-importance channel when needed. buildNotification calls createNotificationChannel itself, so
 * callers need no setup step. The channel id string is repeated in three places and must stay
 * identical.
 */
package app.ads

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.galdara.R
import com.galdara.screens.NavigationDrawer

object NotificationHelper {

    fun createNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when none exists under this id, so repeat calls keep the
        // existing channel's settings.
        if (manager.getNotificationChannel("com.ip_phone_camera_notification_channel") == null) {
            val channel = NotificationChannel(
                "com.ip_phone_camera_notification_channel",
                "IP Phone Camera Notification",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.setSound(null, null)
            AppHelper.allowBypassDnd(channel)
            manager.createNotificationChannel(channel)
        }
    }

    fun buildNotification(context: Context): Notification {
        createNotificationChannel(context)
        val notificationIntent = Intent(context, NavigationDrawer::class.java)
        // CLEAR_TOP with SINGLE_TOP brings an existing NavigationDrawer to the front instead of
        // stacking a new copy.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // With request code 0 and UPDATE_CURRENT, every call reuses one PendingIntent and replaces
        // its extras.
        val resultPendingIntent = PendingIntent.getActivity(
            context, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setOngoing stops users from swiping the notification away, and setOnlyAlertOnce alerts
        // only on the first post.
        return NotificationCompat.Builder(context, "com.ip_phone_camera_notification_channel")
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_content))
            .setSmallIcon(R.drawable.app_icon)
            .setAutoCancel(false)
            .setColorized(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(0L)
            .setOnlyAlertOnce(true)
            .setContentIntent(resultPendingIntent)
            .setChannelId("com.ip_phone_camera_notification_channel")
            .setOngoing(true)
            .build()
    }
}
