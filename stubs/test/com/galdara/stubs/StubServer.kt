// Stand-in for the maker's servers, on this machine: the web service (POST wcapi/user, wcapi/qrcode,
// wcapi/isServiceRunning/), the feedback service (POST android) and the camera relay (WebSocket: the
// phone at /api/?auth=<user id>, viewers at /viewer/?auth=<user id>). Run: StubServer [httpPort] [wsPort].
package com.galdara.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class StubServer(private var httpPort: Int = 0, private var wsPort: Int = 0) {
    /** (path, body) of every POST received. */
    val received = CopyOnWriteArrayList<Pair<String, String>>()
    /** Every phone connection the relay accepted, newest last. */
    val phoneSockets = CopyOnWriteArrayList<WebSocket>()
    private val moshi = Moshi.Builder().build()
    private val json = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private var startedAt = 0L
    private lateinit var http: HttpServer
    private lateinit var relay: Relay

    val httpUrl get() = "http://127.0.0.1:${http.address.port}"
    val wsUrl get() = "ws://127.0.0.1:${relay.port}"

    /** The system properties that point the app at this server. */
    val properties get() = mapOf(
        "galdara.service.url" to httpUrl, "galdara.feedback.url" to "$httpUrl/",
        "galdara.relay.url" to wsUrl, "galdara.ping.host" to "127.0.0.1"
    )

    fun userIdFor(androidId: String) = "u" + UUID.nameUUIDFromBytes(androidId.toByteArray()).toString().take(8)

    fun start(): StubServer {
        startedAt = System.currentTimeMillis()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        http.createContext("/") { handle(it) }
        http.start()
        relay = Relay(InetSocketAddress("127.0.0.1", wsPort)).apply { isReuseAddr = true; start(); ready.await() }
        httpPort = http.address.port // a restart keeps the ports
        wsPort = relay.port
        return this
    }

    fun stop() {
        http.stop(0)
        relay.stop(1000)
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        received += ex.requestURI.path to body
        val sent = runCatching { json.fromJson(body) }.getOrNull()
        val reply = when (ex.requestURI.path) {
            "/wcapi/user" -> (sent?.get("androidId") as? String)?.let {
                json.toJson(mapOf("message" to "success", "username" to userIdFor(it)))
            }
            "/wcapi/qrcode" -> (sent?.get("uniqueId") as? String)?.takeIf { it.isNotEmpty() }?.let { moshi.adapter(String::class.java).toJson("paired $it") }
            "/wcapi/isServiceRunning/" ->
                json.toJson(mapOf("service" to "running", "uptime" to "${(System.currentTimeMillis() - startedAt) / 1000}"))
            "/android" -> sent?.let { body }
            else -> null
        }
        val bytes = (reply ?: "").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (reply == null) 400 else 200, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    private inner class Relay(address: InetSocketAddress) : WebSocketServer(address) {
        val ready = CountDownLatch(1)
        private val phones = ConcurrentHashMap<String, WebSocket>()
        private val viewers = ConcurrentHashMap<String, WebSocket>()
        private val channels = AtomicInteger()

        override fun onStart() = ready.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val uri = URI(handshake.resourceDescriptor)
            val user = uri.query?.removePrefix("auth=") ?: return conn.close()
            if (uri.path.startsWith("/api")) {
                phones[user] = conn
                phoneSockets += conn
                conn.setAttachment(Peer(user, null))
            } else {
                val channel = "ch${channels.incrementAndGet()}"
                viewers[channel] = conn
                conn.setAttachment(Peer(user, channel))
            }
        }

        // A viewer's message goes to its phone as {channel_id, data}; a phone's message goes to
        // the viewer named by its channel_id.
        override fun onMessage(conn: WebSocket, message: String) {
            val peer = conn.getAttachment<Peer>() ?: return
            if (peer.channel == null) {
                val channel = runCatching { json.fromJson(message)?.get("channel_id") }.getOrNull()
                viewers[channel]?.takeIf { it.isOpen }?.send(message)
            } else {
                phones[peer.user]?.send(json.toJson(mapOf("channel_id" to peer.channel, "data" to message)))
            }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            val peer = conn.getAttachment<Peer>() ?: return
            if (peer.channel == null) {
                phones.remove(peer.user, conn)
            } else {
                viewers.remove(peer.channel)
                phones[peer.user]?.takeIf { it.isOpen }?.send(json.toJson(mapOf("channel_id" to peer.channel, "close" to true)))
            }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            System.err.println("relay: $ex")
        }
    }

    private class Peer(val user: String, val channel: String?)

    companion object {
        /** One server per class loader, with the app pointed at it through [properties]. */
        val shared: StubServer by lazy { StubServer().start().also { it.properties.forEach(System::setProperty) } }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.getOrNull(0)?.toInt() ?: 8580, args.getOrNull(1)?.toInt() ?: 8581).start()
            println(server.properties.entries.joinToString(" ") { "-D${it.key}=${it.value}" })
        }
    }
}
