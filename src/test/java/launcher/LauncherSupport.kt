package launcher

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import com.galdara.stubs.HostApp
import com.galdara.stubs.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

/**
 * Starts the stub servers the app needs (the maker's services and relay) and points the app at them, and
 * gives the host's network the address the app's servers announce (-Dgaldara.wifi.ip, this machine by default).
 */
object LauncherSupport {
    private var server: StubServer? = null

    fun start() {
        val http = System.getProperty("stub.http.port", "0").toInt()
        val ws = System.getProperty("stub.ws.port", "0").toInt()
        server = StubServer(http, ws).start().also { s ->
            s.properties.forEach(System::setProperty)
            println("launcher: stub servers at ${s.httpUrl} and ${s.wsUrl}; a viewer connects to " +
                "${s.wsUrl}/viewer/?auth=${s.userIdFor(HostApp.ANDROID_ID)}")
        }
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(System.getProperty("galdara.wifi.ip", "127.0.0.1")), 8))
        })
    }

    fun stop() = server?.stop()
}
