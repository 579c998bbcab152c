package launcher

import com.galdara.stub.StubServer

/** Starts the stub servers the app needs (the maker's services and relay) and points the app at them. */
object LauncherSupport {
    private var server: StubServer? = null

    fun start() {
        val http = System.getProperty("stub.http.port", "8580").toInt()
        val ws = System.getProperty("stub.ws.port", "8581").toInt()
        server = StubServer(http, ws).start().also { s ->
            s.properties.forEach(System::setProperty)
            println("launcher: stub servers at ${s.httpUrl} and ${s.wsUrl}")
        }
    }

    fun stop() = server?.stop()
}
