package app.camera.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.camera.core.TorchState
import app.ads.AppState.INSTANCE as AppState
import com.galdara.screens.IpCameraHttpServer
import com.galdara.screens.NavigationDrawer
import com.galdara.service.BackGroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.galdara.stubs.HostApp
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import testing.idle
import testing.waitFor

/**
 * Job 4 from the stream screen: the switch starts the camera (the stand-in's generated picture of four
 * coloured quarters) and BackGroundService, and a client of the app's web server receives its JPEG frames.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp::class)
class StreamFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<NavigationDrawer>? = null

    private fun open(type: Int): StreamFragment {
        val intent = Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", type)
        controller = Robolectric.buildActivity(NavigationDrawer::class.java, intent).setup()
        idle(200)
        return controller!!.get().streamFragment!!
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        idle(100)
    }

    @Test
    fun wifiStreamReachesWebClientAndSwitchOffStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val fragment = open(1)
        fragment.binding.streamSwitch.isChecked = true
        assertTrue(waitFor { fragment.isCameraRunning() })
        val started = shadowOf(app).nextStartedService
        assertEquals(BackGroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BackGroundService::class.java, started).create().startCommand(0, 1)
        try {
            // Job 18: the foreground notification is posted on its channel.
            val notification = shadowOf(service.get()).lastForegroundNotification
            assertEquals("com.ip_phone_camera_notification_channel", notification.channelId)
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))

            val jpeg = AtomicReference<ByteArray>()
            thread(isDaemon = true) {
                Socket(InetAddress.getLoopbackAddress(), IpCameraHttpServer.serverPort).use { socket ->
                    socket.soTimeout = 30_000
                    socket.getOutputStream().write("GET /videofeed HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray())
                    jpeg.set(firstJpeg(socket.getInputStream()))
                }
            }
            assertTrue("a JPEG frame arrives", waitFor(30_000) { jpeg.get() != null })
            val bitmap = BitmapFactory.decodeByteArray(jpeg.get(), 0, jpeg.get().size)
            assertEquals(420 to 640, bitmap.width to bitmap.height)
            val quarters = listOf(105 to 160, 315 to 160, 105 to 480, 315 to 480).map { (x, y) -> bitmap.getPixel(x, y) }
            val expected = listOf(0xFFE53935.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFFFDD835.toInt())
            for ((got, want) in quarters.zip(expected)) {
                assertTrue("colour %08x ~ %08x".format(got, want), listOf(Color::red, Color::green, Color::blue)
                    .all { Math.abs(it(got) - it(want)) < 24 })
            }

            // The camera's state, as the web server and relay controls reach it.
            val control = StreamFragment.cameraControl!!
            val info = StreamFragment.cameraInfo!!
            fragment.flashToggle()
            assertTrue(waitFor { info.torchState.value == TorchState.ON })
            control.setLinearZoom(0.5f)
            control.setExposureCompensationIndex(2)
            idle(50)
            assertEquals(0.5f, info.zoomState.value!!.linearZoom)
            assertEquals(2, info.exposureState.exposureCompensationIndex)
            assertEquals(-4 to 4, AppState.prefs.getInt("min_exposure_value", 0) to AppState.prefs.getInt("max_exposure_value", 0))

            fragment.binding.streamSwitch.isChecked = false
            idle(100)
            assertEquals(BackGroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            assertFalse(fragment.isCameraRunning())
            assertEquals(View.VISIBLE to View.GONE, fragment.binding.idleView.visibility to fragment.binding.streamingView.visibility)
        } finally {
            service.destroy()
        }
    }

    /** Reads the MJPEG stream up to the first non-empty image part. */
    private fun firstJpeg(input: InputStream): ByteArray {
        var length = 0
        while (true) {
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) error("stream ended")
                if (c == '\n'.code) break
                if (c != '\r'.code) line.append(c.toChar())
            }
            if (line.startsWith("Content-Length:")) length = line.substring(15).trim().toInt()
            if (line.isEmpty() && length > 0) return input.readNBytes(length)
        }
    }

    @Test
    fun jpegQualityForWifiAndHotspotIsTheWifiSetting() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppState.prefs.putInt("video_quality_wifi", 30)
        AppState.prefs.putInt("video_quality_mobile", 90)
        for ((type, quality) in listOf(1 to 30, 2 to 30)) {
            val fragment = open(type)
            fragment.startPreview()
            assertTrue(waitFor { fragment.isCameraRunning() })
            val field = StreamFragment::class.java.getDeclaredField("frameQuality").apply { isAccessible = true }
            assertEquals("connection type $type", quality, field.getInt(fragment))
            close()
        }
        controller = null
    }

    /** The user answers the pending system permission dialog. */
    private fun answer(activity: Activity, vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }
            .setBoolean(activity, false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        idle(100)
    }

    @Test
    fun switchWithoutCameraPermissionAsksForItAndStartsOnlyWhenGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val fragment = open(1)
        val activity = controller!!.get()
        // The screen asks once when it opens; refused, the switch stays off.
        answer(activity, PackageManager.PERMISSION_DENIED)
        assertFalse(fragment.binding.streamSwitch.isChecked)

        fragment.binding.streamSwitch.isChecked = true
        idle(100)
        assertFalse(fragment.binding.streamSwitch.isChecked)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(fragment.binding.streamSwitch.isChecked)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(fragment.isCameraRunning())

        fragment.binding.streamSwitch.isChecked = true
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        assertTrue(waitFor { fragment.isCameraRunning() })
        assertTrue(fragment.binding.streamSwitch.isChecked)
        assertEquals(BackGroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
