package com.galdara.service

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.ads.AppState.INSTANCE as AppState
import com.galdara.screens.NavigationDrawer
import com.galdara.stub.StubServer
import java.net.URI
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient as ViewerSocket
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: a viewer on the stub relay talks to the phone in relay mode (type 3). */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = StubServer.shared
    private val viewers = mutableListOf<Viewer>()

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

    @After
    fun tearDown() = viewers.forEach { it.closeBlocking() }

    @Test
    fun viewerGetsRepliesAndFrames() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        AppState.prefs.putInt("connectiontype", 3)
        AppState.prefs.putString("password", "1234")
        AppState.setToken("paired")
        val nav = Robolectric.buildActivity(
            NavigationDrawer::class.java, Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 3)
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The stream switch asks the service for the user id, which starts the relay service.
        nav.streamFragment!!.binding.streamSwitch.isChecked = true
        val start = until { shadowOf(app).nextStartedService?.takeIf { it.component?.className == WebSocketsService::class.java.name } }
        val userId = AppState.prefs.getString("user_id", "")
        assertEquals(stub.userIdFor(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)), userId)
        val service = Robolectric.buildService(WebSocketsService::class.java, start).create().startCommand(0, 1)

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

        service.destroy()
    }
}
