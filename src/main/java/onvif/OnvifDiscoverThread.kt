/*
 * Makes the device discoverable over WS-Discovery by answering every datagram that reaches the
 * multicast group with an ONVIF ProbeMatch that advertises this device's service address. The
 * constructor sets up the Wi‑Fi locks and reads the Android ID, which is spliced into the reply's
 * identifiers. start() sets the running flag, takes the locks and launches a single IO coroutine
 * that receives datagrams and replies to each sender. stop() clears the flag, cancels the scope
 * and closes the socket, which wakes the blocked receive, then releases whichever locks are held.
 */
package onvif

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.PermissionHelper
import com.galdara.screens.IpCameraHttpServer
import settings.ServerSettings
import java.io.IOException
import java.io.StringReader
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.UnknownHostException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * The class is its own CoroutineScope through scope's context, so the plain cancel() in stop()
 * cancels that scope's job.
 */
class OnvifDiscoverThread(context: Context, private val ipAddress: String) : CoroutineScope {
    private val scope = CoroutineScope(DispatcherProvider.getIoDispatcher() + SupervisorJob())
    /**
     * Written by start() and stop() on the caller's thread but read by the listener on an IO
     * thread, so the write must be visible across threads.
     */
    @Volatile
    private var running = false
    /**
     * Assigned by the listener coroutine once the socket exists; it stays null if stop() runs
     * first or the socket cannot be created.
     */
    private var socket: MulticastSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var httpServer: IpCameraHttpServer? = null
    private var androidId: String? = null

    /**
     * Any failure here is only logged and leaves the locks or androidId null; the locks are used
     * through safe calls, and a null androidId is rendered as the text "null" inside the reply.
     */
    init {
        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifiManager.createMulticastLock("OnvifDiscoverThread")
            // The low-latency Wi‑Fi mode exists only from Android 10, so older devices run without
            // a Wi‑Fi lock.
            if (PermissionHelper.SdkLevel.isAndroid10OrLater()) {
                wifiLock =
                    wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "OnvifDiscoverThread")
            }
            androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            Log.d("OnvifDiscoverThread", "Exception: " + e.localizedMessage)
        }
    }

    /**
     * Builds the reply by concatenating fixed SOAP text with the probe's MessageID, this device's
     * Android ID and its HTTP address.
     */
    private fun buildProbeMatch(probe: String): String {
        var match = """<?xml version="1.0" encoding="UTF-8"?> <Soap:Envelope xmlns:Soap="http://www.w3.org/2003/05/soap-envelope" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl"> <Soap:Header> <wsa:MessageID>uuid:84ede3de-e374-11df-b259-$androidId</wsa:MessageID>"""
        // Stays empty if parsing fails; the reply is still built, just with an empty RelatesTo.
        var messageID = ""
        try {
            val builderFactory = DocumentBuilderFactory.newInstance()
            // The probe comes from the network, so entity expansion and DOCTYPEs are refused
            builderFactory.isExpandEntityReferences = false
            try {
                builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: ParserConfigurationException) {
                Log.d("OnvifDiscoverThread", "disallow-doctype-decl unsupported: " + e.message)
            }
            val builder = builderFactory.newDocumentBuilder()
            val document = builder.parse(InputSource(StringReader(probe)))
            document.documentElement.normalize()
            val xPath = XPathFactory.newInstance().newXPath()
            val expr = "/Envelope/Header/MessageID"
            // A path that matches nothing evaluates to an empty string rather than throwing.
            messageID = xPath.compile(expr).evaluate(document)
        } catch (e: XPathExpressionException) {
            Log.d("OnvifDiscoverThread", "getBody 1: " + e.message)
        } catch (e: SAXException) {
            Log.d("OnvifDiscoverThread", "getBody 2: " + e.message)
        } catch (e: IOException) {
            Log.d("OnvifDiscoverThread", "getBody 3: " + e.message)
        } catch (e: ParserConfigurationException) {
            Log.d("OnvifDiscoverThread", "getBody 4: " + e.message)
        }
        // Escaping the echoed ID keeps characters such as < or & from the probe from breaking the
        // reply's XML.
        match += "<wsa:RelatesTo>${TextUtils.htmlEncode(messageID)}</wsa:RelatesTo>"

        // XAddrs tells the client to contact the device service at ipAddress on the port from
        // ServerSettings.
        match += """ <wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To> <wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action> <d:AppSequence MessageNumber="3" InstanceId="1287607812"></d:AppSequence></Soap:Header> <Soap:Body> <d:ProbeMatches><d:ProbeMatch> <wsa:EndpointReference><wsa:Address>urn:uuid:a1f48ac2-dc8b-11df-b255-00408c18$androidId</wsa:Address></wsa:EndpointReference> <d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/type/audio_encoder onvif://www.onvif.org/hardware/Android onvif://www.onvif.org/name/IP%20Phone%20Camera onvif://www.onvif.org/name/IP%20Phone%20Camera onvif://www.onvif.org/location/global</d:Scopes> <d:XAddrs>http://$ipAddress:${ServerSettings.port()}/onvif/device_service</d:XAddrs> <d:MetadataVersion>1</d:MetadataVersion> </d:ProbeMatch> </d:ProbeMatches> </Soap:Body> </Soap:Envelope>"""

        return match

    }

    private fun startListening() {
        scope.launch {
            // Room for the largest UDP datagram, so no probe is cut before parsing.
            val buf = ByteArray(65535)
            // Stays null if the lookup fails; a literal IP is parsed without any DNS query.
            var group: InetAddress? = null
            try {
                // WS-Discovery multicast group
                group = InetAddress.getByName("239.255.255.250")
            } catch (e: UnknownHostException) {
                Log.d(TAG, "hhhh run: " + e.message)
            }

            try {
                val socket = MulticastSocket(3702)
                // Published to the field so that stop() can close it from another thread.
                this@OnvifDiscoverThread.socket = socket
                socket.joinGroup(group)
                // stop() closes the socket, so a receive that is waiting fails and the loop ends.
                while (running) {
                    // A fresh packet is made on each pass because receive shrinks the packet's
                    // length to the size of the last datagram.
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                    } catch (e: IOException) {
                        Log.d(TAG, "run: q " + e.message)
                        // Leaving the loop here is the normal way out after stop() closes the
                        // socket.
                        break
                    }
                    // Only the received bytes, taken from offset and length, are decoded, not the
                    // whole buffer.
                    val data = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    // The reply is unicast back to the sender's address and port, not to the
                    // group.
                    val address = packet.address
                    val port = packet.port
                    try {
                        val bytes = buildProbeMatch(data).toByteArray(charset = Charsets.UTF_8)
                        val reply =
                            DatagramPacket(bytes,
                                bytes.size, address, port)
                        socket.send(reply)
                    } catch (e: IOException) {
                        Log.d(TAG, "run:dd " + e.message)
                    } catch (e: Exception) {
                        Log.d(TAG, "run: " + e.message)
                    }
                }
            } catch (e: Exception) {
                // Reached when creating the socket or joining the group fails, which ends the
                // listener.
                Log.d(TAG, "run: 22 " + e.message)
            } finally {
                socket?.let {
                    // Closing also drops the group membership; leaving first is only possible
                    // while the socket is still open.
                    if (!it.isClosed) runCatching { it.leaveGroup(group) }
                    it.close()
                }
            }
        }
    }

    /**
     * running must be true before the launch, or the loop would exit at its first check.
     */
    fun start() {
        running = true
        multicastLock?.acquire()
        wifiLock?.acquire()
        httpServer = IpCameraHttpServer()
        startListening()
    }

    fun stop() {
        // Cleared first so that the listener leaves its loop once the closed socket makes receive
        // fail.
        running = false
        // Cancelling the scope does not interrupt a receive that is already blocking; closing the
        // socket does.
        cancel()
        socket?.close()
        // The isHeld check avoids releasing a lock that was never acquired, which Android treats
        // as an error.
        if (multicastLock != null && multicastLock!!.isHeld) {
            multicastLock?.release()
        }
        if (wifiLock != null && wifiLock!!.isHeld) {
            wifiLock?.release()
        }
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {
        private const val TAG = "OnvifDiscoverThread"
    }
}
