package com.galdara.proxyserver.network

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galdara.R
import com.galdara.screens.NavigationDrawer
import com.galdara.stubs.StubServer
import com.galdara.stubs.AndroidKeyStoreProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The branches relay mode rests on: retries, the user-id retry steps, ping and server check. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    companion object {
        @BeforeClass @JvmStatic fun keyStore() = AndroidKeyStoreProvider.install()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val stub = StubServer.shared

    /** A server answering the given statuses in turn (the last one repeats); returns its URL and hit count. */
    private fun server(vararg codes: Int): Pair<String, AtomicInteger> {
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(codes[minOf(hits.getAndIncrement(), codes.size - 1)], -1); it.close() }
        server.start()
        return "http://127.0.0.1:${server.address.port}/" to hits
    }

    private fun call(url: String) =
        OkHttpClient.Builder().addInterceptor(RetryInterceptor(3)).build().newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun retryInterceptorRetriesThenAnswers500() {
        val (ok, okHits) = server(503, 502, 200)
        assertEquals(200, call(ok).code)
        assertEquals(3, okHits.get())
        val (failing, failingHits) = server(503)
        call(failing).use { assertEquals(500, it.code); assertEquals("Unknown error", it.message) }
        assertEquals(3, failingHits.get())
        call("http://127.0.0.1:1/").use { assertEquals(500, it.code); assertTrue(it.message, it.message.contains("127.0.0.1")) }
    }

    @Test
    fun serviceGeneratorRetriesThreeTimesHowEverManyServices() {
        repeat(3) { ServiceGenerator.createService(UserService::class.java) }
        val before = stub.received.count { it.first == "/wcapi/qrcode" }
        val reply = ServiceGenerator.createService(UserService::class.java)!!.sendData(SendUserInfo("u", "p", "")).execute()
        assertEquals(500, reply.code())
        assertEquals(3, stub.received.count { it.first == "/wcapi/qrcode" } - before)
    }

    private lateinit var nav: NavigationDrawer

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // Validated Wi-Fi with a fast uplink, so dialogs show their own texts.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).setLinkUpstreamBandwidthKbps(1000)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        nav = Robolectric.buildActivity(NavigationDrawer::class.java,
            Intent(app, NavigationDrawer::class.java).putExtra("connectiontype", 3)).setup().get()
    }

    /** Runs the main looper until a new dialog shows; returns its message. */
    private fun dialogText(run: () -> Unit): String {
        val before = ShadowDialog.getLatestDialog()
        run()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog !== before && dialog is AlertDialog) return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
            Thread.sleep(20)
        }
        throw AssertionError("no dialog")
    }

    private fun text(title: Int, message: Int) = "${app.getString(title)} \n\n${app.getString(message)}"

    @Test
    fun pingWithRetryFetchesTwiceThenReports() {
        val fetches = { stub.received.count { it.first == "/wcapi/user" } }
        val start = fetches()
        for (step in 1..2) {
            nav.pingWithRetry(false)
            val end = System.currentTimeMillis() + 10_000
            while (fetches() < start + step && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            assertEquals(start + step, fetches())
        }
        assertEquals(text(R.string.connectivity, R.string.retry_connection), dialogText { nav.pingWithRetry(false) })
        assertEquals(start + 2, fetches())
    }

    @Test
    fun pingCountsTimeoutsThenChecksTheServer() {
        val timedOut = "Pinging\nRequest timed out\nRequest timed out\n"
        assertEquals(text(R.string.something_went_wrong, R.string.perform_the_speed_test),
            dialogText { PingRequest().checkPingRequest(nav, nav, false, timedOut) })
        assertEquals(text(R.string.error, R.string.internet_speed_is_slow),
            dialogText { PingRequest().checkPingRequest(nav, nav, true, "") })
        // One timeout is tolerated: the server check follows, and the stub service runs.
        assertEquals(text(R.string.ok, R.string.successfully_connected_msg),
            dialogText { PingRequest().checkPingRequest(nav, nav, false, "Reply\nRequest timed out\nReply\n") })
    }

    @Test
    fun serverCheckReportsNotRunningWhenTheServiceIsDown() {
        stub.stop()
        try {
            assertEquals(text(R.string.error, R.string.something_went_wrong), dialogText { ServerCheck().sendRequest(nav, nav) })
        } finally {
            stub.start()
        }
        assertEquals(text(R.string.ok, R.string.successfully_connected_msg), dialogText { ServerCheck().sendRequest(nav, nav) })
    }
}
