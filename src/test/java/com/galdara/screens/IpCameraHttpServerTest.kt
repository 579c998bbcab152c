package com.galdara.screens

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import androidx.camera.core.CameraSelector
import app.ads.AppState.INSTANCE as AppState
import app.camera.ui.StreamFragment
import com.galdara.R
import com.galdara.service.BackGroundService
import com.galdara.stubs.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.Socket
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import testing.idle
import testing.waitFor

/**
 * Jobs 5 and 6: the app's web server as BackGroundService runs it while the stream screen streams, reached
 * over loopback as a browser or curl would: pages, camera controls, login and the ONVIF SOAP answers.
 */
@RunWith(RobolectricTestRunner::class)
class IpCameraHttpServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<NavigationDrawer>? = null
    private var service: ServiceController<BackGroundService>? = null

    /** Opens the stream screen in Wi-Fi mode, turns the stream on and starts the service it asks for. */
    private fun startStreaming() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 1)
        controller = Robolectric.buildActivity(NavigationDrawer::class.java, intent).setup()
        idle(200)
        val fragment = controller!!.get().streamFragment!!
        fragment.binding.streamSwitch.isChecked = true
        assertTrue(waitFor { fragment.isCameraRunning() })
        service = Robolectric.buildService(BackGroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue("server answers", waitFor { runCatching { get("/isPasswordRequired") }.isSuccess })
    }

    @After
    fun close() {
        service?.destroy()
        controller?.pause()?.stop()?.destroy()
        idle(100)
    }

    /** Sends [request] from [from] and returns the answer's header text and the bytes after it (empty if none came). */
    private fun send(request: String, from: InetAddress? = null): Pair<String, ByteArray> =
        Socket(InetAddress.getLoopbackAddress(), IpCameraHttpServer.serverPort, from, 0).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(request.toByteArray())
            val all = socket.getInputStream().readBytes()
            val end = Regex("\r?\n\r?\n").find(String(all, Charsets.ISO_8859_1)) ?: return "" to all
            String(all, 0, end.range.first, Charsets.ISO_8859_1) to all.copyOfRange(end.range.last + 1, all.size)
        }

    /** The body of the first answer to GET [path], as long as its Content-Length says. */
    private fun get(path: String, from: InetAddress? = null): String {
        val (head, rest) = send("GET $path HTTP/1.1\r\nHost: localhost\r\n\r\n", from)
        val length = Regex("Content-Length: (\\d+)").find(head)!!.groupValues[1].toInt()
        return String(rest, 0, length, Charsets.UTF_8)
    }

    private fun initialValues() = get("/initializeValues").split(",").map { it.toInt() }

    @Test
    fun pagesAreServedWithTokensReplacedAndUnknownPathsGetNothing() {
        startStreaming()
        IpCameraHttpServer.updatePassword("12ü4")
        val (head, body) = send("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n")
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK") && head.contains("Content-Type: text/html; charset=UTF-8"))
        assertEquals("Content-Length counts bytes", body.size, Regex("Content-Length: (\\d+)").find(head)!!.groupValues[1].toInt())
        val index = String(body, Charsets.UTF_8)
        for (text in listOf(R.string.switch_camera, R.string.title_const, R.string.back_camera1, R.string.turn_camera_off)) {
            assertTrue(app.getString(text), index.contains(app.getString(text)))
        }
        assertTrue(index.contains("src=\"/videofeed?username=&password=12ü4\""))
        assertTrue(index.contains("visibility: hidden;") && index.contains("var clearLocalStorage = true;"))
        assertTrue(index.contains("src=\"data:image/svg+xml;base64,"))
        val info = StreamFragment.cameraInfo!!
        assertTrue(index.contains("min=\"-4\" max=\"4\" value=\"${info.exposureState.exposureCompensationIndex}\""))
        assertTrue(index.contains("min=\"0.0\" max=\"1.0\" value=\"${info.zoomState.value!!.linearZoom}\""))
        for (token in listOf("VIDEO_FEED", "ipc_password", "broadcastingStopErrorImg", "DeskshareLL", "ip_cam_04", "Back_Camera")) {
            assertFalse(token, index.contains(token))
        }

        val (loginHead, loginBody) = send("GET /login.html HTTP/1.1\r\n\r\n")
        assertTrue(loginHead.contains("Content-Type: text/html"))
        val login = String(loginBody, Charsets.UTF_8)
        assertTrue(login.contains("<h3>${app.getString(R.string.camera_is_protected)}</h3>"))
        assertFalse("camera number block cut", login.contains("ten_digits") || login.contains(app.getString(R.string.ten_digits)))

        assertEquals("" to 0, send("GET /nothing.html HTTP/1.1\r\n\r\n").let { it.first to it.second.size })
        assertTrue("finished clients leave the list", waitFor { IpCameraHttpServer.clientList!!.isEmpty() })
    }

    @Test
    fun controlsChangeTheCameraAndInitializeValuesReadsItBack() {
        startStreaming()
        assertEquals("zoominout  call", get("/zoominout?30"))
        assertEquals("blackwhitebalance call", get("/blackwhitebalance?-3"))
        get("/flashlight_on_off")
        var seen = emptyList<Int>()
        val settled = waitFor { initialValues().also { seen = it } == listOf(1, 0, 1, 30, -3, -4, 4) }
        assertTrue("initializeValues gave $seen", settled)
        get("/zoominout?50")
        assertTrue(waitFor { get("/zoomBtnInOutValue").startsWith("50.0,") })

        get("/turnCameraOnOff?0")
        assertTrue(waitFor { initialValues()[0] == 0 })
        assertEquals("true", get("/camera_switch"))
        assertTrue(waitFor { StreamFragment.activeCameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA })
        assertEquals(1, initialValues()[1])
        get("/logoutuser")
        assertTrue(waitFor { StreamFragment.activeCameraSelector == CameraSelector.DEFAULT_BACK_CAMERA })
        assertEquals(listOf(1, 0), initialValues().take(2))
        assertEquals("rotate camera call", get("/rotatecamera"))
    }

    @Test
    fun loginIsRefusedWithAWrongPinAndAcceptedWithTheStoredOne() {
        AppState.prefs.putBoolean("require_password", true)
        startStreaming()
        IpCameraHttpServer.updatePassword("4321")
        assertEquals("true", get("/isPasswordRequired"))
        val login = get("/")
        assertTrue(login.contains("class=\"msg\"") && login.contains("placeholder=\"${app.getString(R.string.enter_password)}\""))
        // before the login, pages, controls and the feed answer with the login page
        for (path in listOf("/unamepass", "/index.html", "/flashlight_on_off", "/videofeed?username=&password=1111")) {
            val page = get(path)
            assertTrue(path, page.contains("placeholder=\"${app.getString(R.string.enter_password)}\"") && !page.contains("4321"))
        }
        assertTrue(feedType("/videofeed?username=&password=4321").startsWith("multipart/x-mixed-replace"))
        assertTrue(login.contains(app.getString(R.string.broadcasting_from)) && login.contains("href=\"${app.getString(R.string.company_ll)}\""))

        val refused = get("/?username=&password=1111")
        assertTrue(refused.contains("class=\"msgVisible\"") && refused.contains(app.getString(R.string.wrong_password)))
        assertFalse(refused.contains("/flashlight_on_off"))

        val accepted = get("/?username=&password=4321")
        assertTrue(accepted.contains("/flashlight_on_off") && accepted.contains("/videofeed?username=&password=4321"))
        assertTrue(accepted.contains("visibility: visible;"))
        assertEquals("&4321", get("/unamepass"))
        assertTrue(feedType("/videofeed").startsWith("multipart/x-mixed-replace"))
        // the login holds for this client's address only, until it logs out
        val other = InetAddress.getByName("127.0.0.2")
        assertFalse(get("/index.html", other).contains("/flashlight_on_off") || get("/unamepass", other).contains("4321"))
        get("/logoutuser")
        assertFalse(get("/unamepass").contains("4321"))
    }

    /** The Content-Type of the answer to GET [path] on a feed, read without waiting for the stream's end. */
    private fun feedType(path: String) = Socket(InetAddress.getLoopbackAddress(), IpCameraHttpServer.serverPort).use { socket ->
        socket.soTimeout = 10_000
        socket.getOutputStream().write("GET $path HTTP/1.1\r\n\r\n".toByteArray())
        socket.getInputStream().bufferedReader().lineSequence().first { it.startsWith("Content-Type: ") }.substringAfter(": ")
    }

    @Test
    fun onvifSoapRequestsAndDiscoveryProbesNameThisServer() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val link = LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getLoopbackAddress(), 8)) }
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, link)
        startStreaming()
        val base = "http://127.0.0.1:${IpCameraHttpServer.serverPort}"
        val answers = mapOf(
            "GetStreamUri" to "<tt:Uri>$base/videofeed</tt:Uri>",
            "GetSnapshotUri" to "<tt:Uri>$base/videofeed</tt:Uri>",
            "GetCapabilities" to "<tt:XAddr>$base/onvif/media_service</tt:XAddr>",
            "GetServices" to "<tds:XAddr>$base/onvif/device_service</tds:XAddr>",
            "GetNetworkInterfaces" to "<tt:Address>127.0.0.1</tt:Address>",
            "GetDeviceInformation" to "<tds:Manufacturer>IP Phone Camera</tds:Manufacturer>",
            "GetProfiles" to "<tt:Encoding>JPEG</tt:Encoding>",
            "CreateProfile" to "<trt:Profile token=\"Profile_1\"",
            "GetAudioSources" to "<trt:GetAudioSourcesResponse/>",
        )
        for ((action, expected) in answers) {
            val soap = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><$action/></s:Body></s:Envelope>"
            val (head, body) = send("POST /onvif/device_service HTTP/1.1\r\nHost: localhost\r\nContent-Length: ${soap.length}\r\n" +
                "SOAPAction: http://www.onvif.org/ver10/device/wsdl/$action\r\n\r\n$soap")
            assertTrue(head, head.contains("Content-Type: application/soap+xml"))
            val xml = String(body, Charsets.UTF_8)
            assertTrue(xml, xml.contains(expected))
            val answer = parse(xml).getElementsByTagNameNS(SOAP, "Body").item(0).firstChild as Element
            assertEquals(action + "Response", answer.localName)
        }

        val probe = ("<s:Envelope xmlns:s=\"$SOAP\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">" +
            "<s:Header><a:MessageID>uuid:probe-1</a:MessageID></s:Header><s:Body/></s:Envelope>").toByteArray()
        DatagramSocket().use { udp ->
            udp.soTimeout = 1_000
            val packet = DatagramPacket(ByteArray(4096), 4096)
            assertTrue("probe answered", (1..10).any {
                udp.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), 3702))
                try { udp.receive(packet); true } catch (e: SocketTimeoutException) { false }
            })
            val match = String(packet.data, 0, packet.length, Charsets.UTF_8)
            assertTrue(match, match.contains("<d:XAddrs>$base/onvif/device_service</d:XAddrs>"))
            assertEquals("ProbeMatches", parse(match).getElementsByTagNameNS(SOAP, "Body").item(0).childNodes.let { nodes ->
                (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().single().localName
            })
        }
        // once the service stops, its discovery socket is closed and a probe gets no answer
        service!!.destroy()
        service = null
        DatagramSocket().use { udp ->
            udp.soTimeout = 1_000
            udp.send(DatagramPacket(probe, probe.size, InetAddress.getLoopbackAddress(), 3702))
            assertThrows(SocketTimeoutException::class.java) { udp.receive(DatagramPacket(ByteArray(4096), 4096)) }
        }
    }

    private fun parse(xml: String) = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(xml.byteInputStream()).documentElement

    companion object {
        private const val SOAP = "http://www.w3.org/2003/05/soap-envelope"

        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
    }
}
