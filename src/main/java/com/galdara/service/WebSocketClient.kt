package com.galdara.service

import java.io.IOException
import java.net.URI
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * WebSocket client for the relay; the protocol itself is OkHttp's WebSocket.
 */
class WebSocketClient(
    private val uri: URI,
    private val listener: Listener,
    private val extraHeaders: List<Pair<String, String>>?
) {
    interface Listener {
        fun onConnect()
        fun onMessage(message: String)
        fun onMessage(data: ByteArray)
        fun onDisconnect(code: Int, reason: String)
        fun onError(error: Exception)
    }

    private var webSocket: WebSocket? = null

    @Volatile
    private var closed = false

    fun connect() {
        val builder = OkHttpClient.Builder()
        trustManagers?.let {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, it, null)
            builder.sslSocketFactory(sslContext.socketFactory, it[0] as X509TrustManager)
        }
        val request = Request.Builder().url(uri.toString())
        extraHeaders?.forEach { request.addHeader(it.first, it.second) }
        webSocket = builder.build().newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!closed) listener.onConnect()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!closed) listener.onMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!closed) listener.onMessage(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closed) listener.onDisconnect(code, reason)
            }

            // The service reads the message text: I/O failures are named "IOException" there.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closed) return
                listener.onError(if (t is IOException) IOException("IOException: $t", t) else Exception(t))
            }
        })
    }

    /** After this the client reports nothing more. */
    fun disconnect() {
        closed = true
        val socket = webSocket ?: return
        if (!socket.close(1000, null)) socket.cancel()
    }

    /** False when the socket is not open (or its send queue is full). */
    fun send(data: String): Boolean = webSocket?.send(data) ?: false

    companion object {
        private var trustManagers: Array<TrustManager>? = null

        @JvmStatic
        fun setTrustManagers(managers: Array<TrustManager>) {
            trustManagers = managers
        }
    }
}
