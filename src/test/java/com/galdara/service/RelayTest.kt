package com.galdara.service

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.ads.AppState.INSTANCE as AppState
import app.camera.ui.QrScanFragment
import com.galdara.screens.NavigationDrawer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.squareup.moshi.Moshi
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import com.galdara.stubs.StubServer
import com.galdara.stubs.AndroidKeyStoreProvider
import java.net.URI
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient as ViewerSocket
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Relay mode (type 3): job 7, a viewer on the stub relay talks to the phone; job 8, QR pairing. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    companion object {
        /** The camera stand-in sees a QR code "galdara#tok42". */
        @BeforeClass @JvmStatic fun setUpHost() {
            AndroidKeyStoreProvider.install()
            val matrix = QRCodeWriter().encode("galdara#tok42", BarcodeFormat.QR_CODE, 300, 300)
            val picture = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 300) for (y in 0 until 300) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
            val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
            ImageIO.write(picture, "png", file)
            System.setProperty("galdara.camera.picture", file.path)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val stub = StubServer.shared
    private val viewers = mutableListOf<Viewer>()
    private var service: ServiceController<WebSocketsService>? = null

    inner class Viewer(user: String) : ViewerSocket(URI("${stub.wsUrl}/viewer/?auth=$user")) {
        val inbox = LinkedBlockingQueue<String>()
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { inbox += message }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}

        fun ask(command: String, password: String = "1234", value: Int = 0) =
            send("""{"command":"$command","headers":{"password":"$password"},"parameters":{"value":$value}}""")

        /** Runs the main looper until a message matching [test] arrives. */
        fun await(test: (String) -> Boolean): String = until { inbox.poll(20, TimeUnit.MILLISECONDS)?.takeIf(test) }
    }

    private fun <T> until(seconds: Int = 15, get: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it } ?: Thread.sleep(20)
        }
        fail("timed out")
        throw AssertionError()
    }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        AppState.prefs.putInt("connectiontype", 3)
        AppState.prefs.putString("password", "1234")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }

    @After
    fun tearDown() {
        viewers.forEach { it.closeBlocking() }
        service?.destroy()
    }

    private fun launch(): NavigationDrawer = Robolectric.buildActivity(
        NavigationDrawer::class.java, Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 3)
    ).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun viewerGetsRepliesAndFrames() {
        AppState.setToken("paired")
        val nav = launch()
        // The stream switch asks the service for the user id, which starts the relay service.
        nav.streamFragment!!.binding.streamSwitch.isChecked = true
        val start = until { shadowOf(app).nextStartedService?.takeIf { it.component?.className == WebSocketsService::class.java.name } }
        val userId = AppState.prefs.getString("user_id", "")
        assertEquals(stub.userIdFor(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)), userId)
        service = Robolectric.buildService(WebSocketsService::class.java, start).create().startCommand(0, 1)

        val viewer = Viewer(userId).also { viewers += it; it.connectBlocking() }
        // The phone's socket may still be connecting: ask until the login is answered.
        val login = until { viewer.ask("login"); viewer.inbox.poll(500, TimeUnit.MILLISECONDS) }
        assertTrue(login, login.contains("\"status\": 200") && login.contains("\"password\": \"success\""))
        val channel = Regex("\"channel_id\": \"(\\w+)\"").find(login)!!.groupValues[1]

        viewer.ask("getversion")
        viewer.await { it.contains("\"version\" : \"406\"") }
        viewer.ask("setzoom", value = 5)
        viewer.await { it.contains("\"status\": 200") }
        shadowOf(Looper.getMainLooper()).idle()
        viewer.ask("getzoom")
        assertTrue(viewer.await { it.contains("\"max\": 10.0") }.contains("\"value\": 5.0"))
        viewer.ask("getzoom", password = "0000")
        viewer.await { it.contains("\"status\": 401") && it.contains("\"password\": \"failed\"") }

        // videofeed is answered with frames: Base64 JPEG pictures from the camera.
        viewer.ask("videofeed")
        val frame = viewer.await { it.contains("\"body\" : \"") }
        val base64 = frame.substringAfter("\"body\" : \"").substringBefore("isZoomBtnClicked").substringBefore("\"")
        val jpeg = Base64.getDecoder().decode(base64)
        assertEquals(0xFF, jpeg[0].toInt() and 0xFF)
        assertEquals(0xD8, jpeg[1].toInt() and 0xFF)
        assertEquals(listOf(channel), WebSocketsService.videoFeedIds)

        // A second viewer also watches; when the first leaves, its channel is dropped.
        val second = Viewer(userId).also { viewers += it; it.connectBlocking() }
        second.ask("videofeed")
        second.await { it.contains("\"body\" : \"") }
        viewer.closeBlocking()
        until { WebSocketsService.videoFeedIds?.takeIf { it.size == 1 && channel !in it } }
        second.await { it.contains("\"body\" : \"") }

        // Another start command with the user id connects anew and closes the earlier connection.
        val first = stub.phoneSockets.last()
        service!!.startCommand(0, 2)
        until { stub.phoneSockets.last().takeIf { it !== first && it.isOpen } }
        until { first.isClosed.takeIf { it } }
    }

    @Test
    fun qrPictureReachesTheService() {
        AppState.setToken(null)
        AppState.setSkipped(false)
        AppState.prefs.putString("user_id", "u-qr")
        val nav = launch()
        // A phone has been up for more than the scanner's one-second throttle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        nav.showQrScanFragment()
        val sent = until { stub.received.firstOrNull { it.first == "/wcapi/qrcode" }?.second }
        assertEquals(mapOf("username" to "u-qr", "password" to "1234", "uniqueId" to "tok42"),
            Moshi.Builder().build().adapter(Map::class.java).fromJson(sent))
        assertEquals("tok42", AppState.getToken())
        until { (nav.getCurrentFragment() !is QrScanFragment).takeIf { it } }
    }
}
