package settings

import com.galdara.screens.IpCameraHttpServer

object ServerSettings {
    fun port(): Int = IpCameraHttpServer.serverPort
}
