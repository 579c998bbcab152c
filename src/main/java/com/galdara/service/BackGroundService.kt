package com.galdara.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import app.ads.NotificationHelper
import com.galdara.screens.IpCameraHttpServer
import onvif.OnvifDiscoverThread

/**
 * Streams over Wi-Fi (connection type 1) or the phone's hotspot (2): runs the app's web server, which
 * the stream screen feeds with frames, and answers ONVIF discovery while it runs.
 */
class BackGroundService : Service() {

    private var discoverThread: OnvifDiscoverThread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(12, NotificationHelper.buildNotification(this))
        } catch (e: Exception) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }
        // A second start while running keeps the server that is already listening.
        if (server == null) {
            val httpServer = IpCameraHttpServer()
            httpServer.initialize(this)
            IpCameraHttpServer.updatePassword(AppState.prefs.getString("password", ""))
            server = httpServer
            val ip = if (AppState.prefs.getInt("connectiontype", 1) == 1)
                IpCameraHttpServer.getWifiIpAddress(this)
            else
                AppHelper.getLocalHotspotIp()
            discoverThread = ip?.let { OnvifDiscoverThread(this, it) }
            discoverThread?.start()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        discoverThread?.stop()
        discoverThread = null
        server?.shutdown()
        server = null
        super.onDestroy()
    }

    companion object {
        private var server: IpCameraHttpServer? = null

        fun getIntent(context: Context?): Intent {
            return Intent(context, BackGroundService::class.java)
        }

        suspend fun sendDataOnHttpServer(data: ByteArray) {
            server?.addVideoFrame(data)
        }
    }
}
