package com.galdara.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun channelsAreDeletedOnlyAfterThisPackageWasReplaced() {
        nm.createNotificationChannel(NotificationChannel("stream", "Stream", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_LOW))
        AppUpdateReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(2, nm.notificationChannels.size)

        // delivered through the manifest registration
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(0, nm.notificationChannels.size)
    }
}
