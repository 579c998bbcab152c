/*
 * Runs a foreground Android service that keeps one WebSocket connection to a relay, takes JSON
 * commands that drive the camera, and pushes Base64-encoded frames to each channel that asked for
 * a video feed. Each text message is handed to a coroutine, parsed twice with Moshi (the outer
 * TopCommand, then its data string as a CommandResponse), checked against the stored password and
 * dispatched by command name. Handlers act on the camera through IpCameraHttpServer.cameraFragment
 * or StreamFragment.STATE, and most reply with a hand-built JSON string on the same channel. The
 * client, the feed id list and the feed flag live in the companion object, so the static
 * sendDataOnProxyServer can stream frames without a service instance. onStartCommand has to run
 * first, because it sets the service context and, when a user_id extra is present, builds the URL
 * and opens the socket.
 */
package com.galdara.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ZoomState
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.PermissionHelper2.INSTANCE as PermissionHelper2
import com.galdara.proxyserver.network.CommandResponse
import com.galdara.proxyserver.network.TopCommand
import com.galdara.screens.IpCameraHttpServer
import com.squareup.moshi.Moshi
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import app.ads.NotificationHelper
import java.lang.ref.WeakReference
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.camera.ui.StreamFragment

/**
 * Started and stopped through getIntent. It binds to nothing: onBind returns null.
 */
class WebSocketsService : Service() {
    /**
     * Set only by checkPreviewOnOffReqNeedToSkipOrNot and read straight after it in the
     * turncameraoff branch.
     */
    private var isNeedToSkipPreviewOffRequest: Boolean = false
    /**
     * elapsedRealtime in milliseconds, written just after each getversion reply has been sent.
     */
    private var lastVersionRequestTime: Long = 0

    // A preview-off request arriving within 300 ms of a version request is ignored.
    private fun checkPreviewOnOffReqNeedToSkipOrNot() {
        // lastVersionRequestTime starts at 0, so before any getversion this compares against time since
        // boot and never skips in practice.
        isNeedToSkipPreviewOffRequest =
            SystemClock.elapsedRealtime() - lastVersionRequestTime < 300L
    }

    /**
     * Command names match exactly and are case-sensitive. An unknown command gets no reply.
     * channelId is the TopCommand's own channelId, passed on separately. An exception from a !!
     * here travels up to serviceExceptionHandler, and no reply is sent.
     */
    private fun checkResponseFromServerAndPerformAction(
        commandResponse: CommandResponse,
        channelId: String?,
        topCommand: TopCommand
    ) {
        when (commandResponse.command) {
            "login" -> {
                loginRequestReceived(channelId)
            }
            "videofeed" -> {
                Log.d("IPPCNet", "in videofeed request")
                Log.d(TAG, "onMessage New videofeed start : $channelId")

                // Nothing checks for duplicates. If one channel sends videofeed twice it is listed
                // twice, and sendDataOnProxyServer then sends it each frame twice. A null
                // channelId throws at the !!.
                videoFeedChannelId = topCommand.channelId
                videoFeedIds?.add(topCommand.channelId!!)
                Log.d("IPPCVideoFeed", "In Ippc videofeed  = " + topCommand.channelId)
                // This flag, together with a non-empty videoFeedIds, lets sendDataOnProxyServer
                // send frames. videofeed itself sends no reply.
                isVideoFeedStarted = true
            }
            "setzoom" -> {
                Log.d("IPPCNet", "in videofeed setzoom value = " + commandResponse.parameters!!.value)
                // The value is on a 0–10 scale and setZoom divides it by 10. For example, 5
                // becomes a linear zoom of 0.5.
                setZoom(commandResponse.parameters!!.value.toFloat())
                sendSuccessResponse(channelId)
            }
            "setblackwhitebalance" -> {
                Log.d("IPPCNet", "in blackwhitebalance setblackwhitebalance request")

                // This branch and blackwhitebalance do the same thing. The value goes to the
                // camera unchanged, as an exposure compensation index.
                setExposureCompensation(commandResponse.parameters!!.value)
                sendSuccessResponse(channelId)
            }
            "blackwhitebalance" -> {
                Log.d("IPPCNet", "in blackwhitebalance setblackwhitebalance request")

                setExposureCompensation(commandResponse.parameters!!.value)
                sendSuccessResponse(channelId)
            }
            "flashlight" -> {
                Log.d("IPPCNet", "in flashlight request")

                // The flash is toggled either way, but success is sent only while the back camera
                // is selected. A request made while the front camera is selected gets no reply.
                IpCameraHttpServer.cameraFragment?.flashToggle()
                if (StreamFragment.STATE.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                    sendSuccessResponse(channelId)
                }
            }
            "switchcamera" -> {
                Log.d("IPPCNet", "in switchcamera request")
                // If no fragment exists, the !! throws and no reply is sent.
                IpCameraHttpServer.cameraFragment!!.startPreview()
                sendSuccessResponse(channelId)
            }
            "rotatecamera" -> {
                // Rotates the outgoing stream and then the local preview before replying.
                AppHelper.rotateStream()
                IpCameraHttpServer.cameraFragment?.rotatePreview()
                sendSuccessResponse(channelId)
            }
            "cameraViewOnOff" -> {
                // Success is sent even when no fragment exists and nothing was resumed.
                IpCameraHttpServer.cameraFragment?.let {
                    it.resumeOrStartPreview()
                }
                sendSuccessResponse(channelId)
            }
            "turncameraoff" -> {
                Log.d("PreviewOffIssue", "turnCameraOnOff: 187 websocketservice")
                Log.d("IPPCNet", "in turncameraonoff request")
                // Both branches reply with success. Only a request outside the 300 ms window after
                // getversion refreshes the camera. For example, getversion at 10000 ms and
                // turncameraoff at 10200 ms gives a difference of 200, which is below 300, so the
                // request is skipped.
                checkPreviewOnOffReqNeedToSkipOrNot()
                if (isNeedToSkipPreviewOffRequest) {
                    sendSuccessResponse(channelId)
                } else {
                    IpCameraHttpServer.cameraFragment!!.refreshCameraStatus()
                    sendSuccessResponse(channelId)
                }
            }
            "getzoom" -> {
                // linearZoom runs from 0 to 1 and is multiplied by 10 so it matches the 0–10 scale
                // that setzoom accepts. For example, 0.35 is reported as 3.5.
                val isCommandExecuted = mWebSocketClient!!.send(
                    "{" +
                            "\n\t\"channel_id\": \"" + channelId + "\"," +
                            "\n\t" + "\"data\": {\n\t\t" +
                            "\"status\": 200," +
                            "\n\t\t\"body\": {\n\t\t\t" +
                            "\"password\": \"success\"," +
                            "\n\t\t\t" + "\"command\": \"executed sucessfully\"," +
                            "\n\t\t\t\"min\": 0,\n\t\t\t" +
                            "\"max\": 10.0,\n\t\t\t" +
                            "\"value\": ${getCurrentZoomValue() * 10.0f}\n\t\t}\n\t}\n}"
                )
                // A failed send posts false to the shared checked LiveData. The same pattern
                // follows every reply below.
                if (!isCommandExecuted) {
                    StreamFragment.STATE.checkedLiveData?.postValue(false)
                }
            }
            "stop" -> {
                // Sends no reply. Streaming is stopped through the UI or the service is stopped.
                stopStreamingRequestReceived()
            }
            "getblackwhitebalance" -> {
                // min and max come from preferences, with defaults of -4 and 4, not from the
                // camera. value is the current index, or 0 when it can't be read.
                val isCommandExecuted = mWebSocketClient!!.send(
                    "{" +
                            "\n\t\"channel_id\": \"" + channelId + "\"," +
                            "\n\t" + "\"data\": {\n\t\t" +
                            "\"status\": 200," +
                            "\n\t\t\"body\": {\n\t\t\t" +
                            "\"password\": \"success\"," +
                            "\n\t\t\t" + "\"command\": \"executed sucessfully\"," +
                            "\n\t\t\t\"min\": ${AppState.prefs.getInt("min_exposure_value", -4)}," +
                            "\n\t\t\t\"max\": ${AppState.prefs.getInt("max_exposure_value", 4)}," +
                            "\n\t\t\t\"value\": ${getExposureCompensation()}\n\t\t}\n\t}\n}"
                )
                if (!isCommandExecuted) {
                    StreamFragment.STATE.checkedLiveData?.postValue(false)
                }
            }
            "activeClients" -> {
                // client_count is the size of the list, so a channel listed twice counts twice.
                val isCommandExecuted = mWebSocketClient!!.send(
                    "{" +
                            "\n\t\"channel_id\": \"" + channelId + "\"," +
                            "\n\t" + "\"data\": {\n\t\t" +
                            "\"status\": 200," +
                            "\n\t\t\"body\": {\n\t\t\t" +
                            "\"password\": \"success\"," +
                            "\n\t\t\t" + "\"command\": \"executed sucessfully\"," +
                            "\n\t\t\t\"client_count\": ${videoFeedIds!!.size}\n\t\t}\n\t}\n}"
                )
                if (!isCommandExecuted) {
                    StreamFragment.STATE.checkedLiveData?.postValue(false)
                }
            }
            "getversion" -> {
                // isVersionRequested switches sendDataToServer to the format that carries the zoom
                // and password flags.
                AppState.isVersionRequested = true
                IpCameraHttpServer.cameraFragment?.updateViewsForMode(1)
                Log.d("IPPCCON", "in getVersion")

                sendVersionCodeOnProxyServer(channelId)
                // The time is stored after the reply, so the 300 ms skip window begins once the
                // version has been sent.
                lastVersionRequestTime = SystemClock.elapsedRealtime()
            }

            else -> {

            }
        }
    }

    /**
     * A running camera with no token clears the QR session. In every case, the pending timeout
     * task is cancelled, success is sent and the skipped flag is set. The !! throws when no
     * fragment exists.
     */
    private fun loginRequestReceived(channelId: String?) {
        if (IpCameraHttpServer.cameraFragment!!.isCameraRunning()) {
            if (AppState.token == null) {
                AppState.qrScanFragment?.clearSession()
            }
        }
        Log.d("PreviewOffIssue", "onMessage: login request is called 113 websocket")
        AppState.timeoutTask?.cancel(true)
        sendSuccessResponse(channelId)
        AppState.setSkipped(true)

    }

    /**
     * Runs for every parsed message, before the password check. A message with close=true
     * therefore removes its channel even when the password is wrong or data is absent. Every entry
     * that matches, ignoring case, is dropped, and the list is replaced with a new one. A null
     * list stays null.
     */
    private fun removeFromListIfVideoFeedStopped(topCommand: TopCommand) {
        if (topCommand.close == true) {
            videoFeedIds = videoFeedIds?.filter {
                !it.equals(
                    topCommand.channelId,
                    ignoreCase = true
                )
            }?.toMutableList()
            Log.d(TAG, "onMessage: Updated video feed size: ${videoFeedIds?.size}")
        }
    }

    /**
     * Initialising the platform's default factory with a null KeyStore loads the system trust
     * store. The first manager is cast to X509TrustManager.
     */
    private fun getDefaultTrustManager(): X509TrustManager {
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(null as KeyStore?)
        }.trustManagers[0] as X509TrustManager
    }

    /**
     * Only logs. Exceptions thrown from handlers, such as the !! failures above, end here without
     * any reply.
     */
    private val serviceExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Log.d(TAG, "Coroutine exception: ${throwable.localizedMessage}")
    }
    /**
     * Parent job of every coroutine launched from the socket callbacks.
     */
    private val serviceJob = Job()
    private val serviceScope =
        CoroutineScope(DispatcherProvider.ioDispatcher + serviceJob + serviceExceptionHandler)

    /**
     * Parsing runs on the default dispatcher. A null message, or JSON that parses to null, makes
     * the method return before any other step. Messages without headers are dropped silently,
     * apart from the close handling below.
     */
    internal suspend fun handleWebSocketMessage(message: String?) {
        val moshi = Moshi.Builder().build()
        val topCommand = withContext(DispatcherProvider.defaultDispatcher) {
            message?.let {
                moshi.adapter(
                    TopCommand::class.java
                ).fromJson(it)
            }
        } ?: return
        val channelId = topCommand.channelId

        Log.v(TAG, "Request ChannelId: $channelId")
        removeFromListIfVideoFeedStopped(topCommand)
        val commandResponse = withContext(DispatcherProvider.defaultDispatcher) {
            topCommand.data?.let {
                moshi.adapter(
                    CommandResponse::class.java
                ).fromJson(it)
            }
        }
        if (commandResponse?.headers != null) {
            val passValue = commandResponse.headers!!.password
            // Exact, case-sensitive comparison with the "password" preference. A mismatch gets a
            // 401 reply.
            if (passValue == AppState.prefs.getString("password", "")) {
                // The socket may have been stopped while the message was being parsed. In that
                // case the command is dropped without a reply.
                if (mWebSocketClient == null) return
                checkResponseFromServerAndPerformAction(commandResponse, channelId, topCommand)
            } else {
                sendPasswordFailedResponse(channelId)
            }
        }
    }

    /**
     * The try catches everything, including a NullPointerException from the !! when no client is
     * set.
     */
    private fun sendPasswordFailedResponse(channelId: String?) {
        try {
            val isCommandExecuted = mWebSocketClient!!.send(
                "{" +
                        "\n\t\"channel_id\": \"" + channelId + "\"," +
                        "\n\t" + "\"data\": {\n\t\t" +
                        "\"status\": 401," +
                        "\n\t\t\"body\": {\n\t\t\t" +
                        "\"password\": \"failed\"," +
                        "\n\t\t\t" + "\"command\": \"executed sucessfully\"" +
                        "\n\t\t}\n\t}\n}"
            )
            if (!isCommandExecuted) {
                StreamFragment.STATE.checkedLiveData?.postValue(false)
            }
        } catch (e: Exception) {
            Log.d(TAG, "onMessage: 2 e= ${e.localizedMessage}")
        }
    }

    /**
     * If the error message contains the text "IOException", the socket is rebuilt. stopSocket and
     * startSocket run in that order, and startSocket also empties the feed list. Any other error
     * stops the camera and disconnects, but only when a fragment exists. A null error or message
     * throws at the !!, and the catch below absorbs that.
     */
    internal fun restartSocketOrStopStreaming(error: Exception?) {
        Log.d(TAG, "onError: $error")
        try {
            Log.d("TAG", "startCamera: ${error?.localizedMessage}")
            if (error?.message!!.contains("IOException")) {
                stopSocket()
                startSocket()
            } else {
                IpCameraHttpServer.cameraFragment?.let {
                    if (it.isAdded()) {
                        it.stopPreview()
                        it.stopStreamingAndUi()
                        it.stopBackgroundServices()
                        it.stopPreview()
                    }
                    // Sits inside the let, so the socket is disconnected whenever a fragment
                    // exists, added or not. It is kept when no fragment exists.
                    mWebSocketClient?.disconnect()
                }
            }
        } catch (e: NullPointerException) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }
    }

    /**
     * There is no try here, so a missing client throws to the caller. In the handler path, that is
     * serviceExceptionHandler.
     */
    private fun sendSuccessResponse(channelId: String?) {
        Log.d("IPCMIPPC", "in WebsocketService sending the Success Response login")
        val isCommandExecuted = mWebSocketClient!!.send(
            "{" +
                    "\n\t\"channel_id\": \"" + channelId + "\"," +
                    "\n\t" + "\"data\": {\n\t\t" +
                    "\"status\": 200," +
                    "\n\t\t\"body\": {\n\t\t\t" +
                    "\"password\": \"success\"," +
                    "\n\t\t\t" + "\"command\": \"executed sucessfully\"" +
                    "\n\t\t}\n\t}\n}"
        )
        if (!isCommandExecuted) {
            StreamFragment.STATE.checkedLiveData?.postValue(false)
        }
    }

    /**
     * Sends a fixed version string. The send result is only logged and, unlike the other replies,
     * does not touch checkedLiveData.
     */
    private fun sendVersionCodeOnProxyServer(channelId: String?) {
        val isCommandExecuted = mWebSocketClient!!.send(
            "{" +
                    "\n\t\"channel_id\": \"" + channelId + "\"," +
                    "\n\t" + "\"data\": {\n\t\t" +
                    "\"status\": 200," +
                    "\n\t\t\"body\": {\n\t\t\t" +
                    "\"password\": \"success\"," +
                    "\n\t\t\t" + "\"command\": \"executed successfully\"," +
                    "\n            \"version\" : \"406\"" +
                    "\n\t\t}\n\t}\n}"
        )

        if (isCommandExecuted) {
            Log.d("IPPCCON", "Version name sent")
        } else {
            Log.d("IPPCCON", "Version name is not send")
        }
    }

    /**
     * The base URL comes from the system property when it is set, with a built-in fallback. The
     * user id goes in as the auth query parameter.
     */
    private fun setWebSocketURL(user_id: String?) {
        WS_URL = System.getProperty("galdara.relay.url", "wss://camera-relay.example") + "/api/?auth=$user_id"
        // A later start command replaces the connection of an earlier one
        stopSocket()
        startSocket()
    }

    /**
     * Notification id 13. If startForeground throws, the error is logged and the service carries
     * on without being in the foreground.
     */
    private fun startNotification() {
        try {
            startForeground(13, NotificationHelper.buildNotification(this))
        } catch (e: Exception) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }
    }

    /**
     * Resets the feed state, so a new connection starts with no listeners and frames stop until a
     * new videofeed arrives.
     */
    private fun startSocket() {
        videoFeedIds = ArrayList()
        isVideoFeedStarted = false
        videoFeedChannelId = ""
        val uri = URI.create(WS_URL)
        mWebSocketClient = WebSocketClient(
            uri,
            object : WebSocketClient.Listener {
                // onConnect and onDisconnect only log. isSocketConnected is updated by frame
                // sends, not here.
                override fun onConnect() {
                    Log.d(TAG, "onConnect: ")
                }

                override fun onMessage(message: String) {
                    Log.d(TAG, "onMessage: length=${message.length}")
                    serviceScope.launch {
                        handleWebSocketMessage(message)
                    }
                }

                // Binary messages are ignored.
                override fun onMessage(data: ByteArray) {}

                override fun onDisconnect(code: Int, reason: String) {
                    Log.d(TAG, "onDisconnect: ")
                }

                override fun onError(error: Exception) {
                    serviceScope.launch { restartSocketOrStopStreaming(error) }
                }
            },
            null
        )
        val trustManager: X509TrustManager = getDefaultTrustManager()
        // Set on the WebSocketClient class, before connect, so the TLS handshake uses the system
        // trust store.
        WebSocketClient.setTrustManagers(arrayOf<TrustManager>(trustManager))
        mWebSocketClient?.connect()
    }

    /**
     * Nulls the client after disconnecting. Later !! sends then throw, while sendDataToServer
     * checks for null and skips.
     */
    private fun stopSocket() {
        mWebSocketClient?.let {
            it.disconnect()
            mWebSocketClient = null
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Clearing the weak reference makes getConnectionMethod return false afterwards. videoFeedIds
     * is not cleared here.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSocket()
        isVideoFeedStarted = false
        videoFeedChannelId = ""
        serviceContext?.clear()
    }

    companion object {
        internal val TAG: String = WebSocketsService::class.java.simpleName
        /**
         * Null until the first startSocket. It is replaced, not mutated, when a channel closes.
         */
        internal var videoFeedIds: MutableList<String>? = null
        /**
         * Upper bound of CameraX linear zoom, used to clamp in setZoom.
         */
        private const val MAX_ZOOM_VALUE = 1.0f
        internal var isVideoFeedStarted: Boolean = false
        /**
         * Holds the result of the most recent frame send, not the state of the connection.
         */
        internal var isSocketConnected: Boolean = false
        private var videoFeedChannelId: String? = null
        private var WS_URL = ""
        private var mWebSocketClient: WebSocketClient? = null
        /**
         * Set in onStartCommand from the mobile or Wi-Fi quality preference.
         */
        var mobileDataFrameQuality: Int = 50
            private set
        /**
         * A weak reference, so the static field does not keep the service alive.
         */
        private var serviceContext: WeakReference<Context>? = null

        private fun getServiceContext(): Context? {
            return serviceContext?.get()
        }

        /**
         * Returns true only while the service context is alive and the connectiontype preference
         * equals 3.
         */
        fun getConnectionMethod(): Boolean {
            return getServiceContext() != null && AppState.prefs.getInt(
                "connectiontype",
                1
            ) == 3
        }

        fun getIntent(context: Context?): Intent {
            return Intent(context, WebSocketsService::class.java)
        }

        fun setServiceContext(context: Context?) {
            serviceContext = WeakReference<Context>(context)
        }

        /**
         * Runs on the IO dispatcher. Each listed channel gets the frame in list order, and the
         * first failed send stops streaming and the preview and ends the loop. For example, with
         * two ids where the first send fails, the second id gets nothing.
         */
        suspend fun sendDataOnProxyServer(data: ByteArray) {
            withContext(DispatcherProvider.ioDispatcher) {
                // Frames go out only when a feed has started and at least one id is listed. The
                // first idle call after streaming schedules the idle shutdown once and sets
                // isIdleShutdownScheduled. Later idle calls only log until a feed resets it.
                if (isVideoFeedStarted && videoFeedIds != null && videoFeedIds!!.isNotEmpty()) {
                    try {
                        // Clearing the flag means the next idle stretch schedules a shutdown
                        // again.
                        AppState.isIdleShutdownScheduled = false
                        AppState.setSkipped(true)
                        for (videoFeedId in videoFeedIds!!) {
                            sendDataToServer(data, videoFeedId)
                            if (!isSocketConnected) {
                                IpCameraHttpServer.cameraFragment?.stopStreamingAndUi()
                                IpCameraHttpServer.cameraFragment?.stopPreview()
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Catches exceptions thrown by the sends or by the fragment calls, so one
                        // bad frame does not stop later calls.
                        Log.d(TAG, "sendDataOnProxyServer: 1 e = ${e.localizedMessage}")
                    }
                } else {
                    if (AppState.isIdleShutdownScheduled) {
                        Log.d(TAG, "sendDataOnProxyServer: in else")
                    } else {
                        AppState.isIdleShutdownScheduled = true
                        AppState.setSkipped(false)
                        IpCameraHttpServer.cameraFragment?.scheduleIdleShutdown()
                    }
                }
            }
        }

        // Newer clients get the zoom button state and password flag appended to the frame.
        internal fun sendDataToServer(data: ByteArray, videoFeedId: String?) {
            // Does nothing when no client is set. Otherwise isSocketConnected takes the result of
            // send, and the loop in sendDataOnProxyServer checks it.
            if (mWebSocketClient != null) {
                Log.d("WebSock", "zoomBtnInOutValue = " + AppState.getZoomButtonState())
                // isVersionRequested is set by getversion. The suffix follows the Base64 text with no
                // separator, for example "<base64>isZoomBtnClicked=<state>passwordUpdated=<flag>".
                // NO_WRAP keeps newlines out of the JSON string.
                if (AppState.isVersionRequested) {
                    Log.d("IPPCCON", "IPPC new connection passwordUpdated=" + AppState.isPasswordUpdated)
                    try {
                        Log.d("passUpdatedIssue", "sendDataOnProxyServer: passwordUpdated = ${AppState.isPasswordUpdated}")
                        // Only OutOfMemoryError is caught, for example while encoding a large
                        // frame. isSocketConnected then keeps its previous value.
                        isSocketConnected = mWebSocketClient!!.send(
                            "{\"channel_id\": \"" + videoFeedId + "\"," +
                                    " \"data\": { \"status\": 200," +
                                    " \"channel_id\": \"" + videoFeedId + "\"," +
                                    "\"body\" : \"${
                                        Base64.encodeToString(
                                            data,
                                            Base64.NO_WRAP
                                        )
                                    }" + "isZoomBtnClicked=${AppState.getZoomButtonState()}" + "passwordUpdated=${AppState.isPasswordUpdated}\"" + "}" +
                                    "}"
                        )
                    } catch (e: OutOfMemoryError) {
                        Log.d("TAG", "exception: ${e.localizedMessage}")
                    }
                } else {
                    Log.d("IPPCCON", "IPPC old connection")
                    // Clients that never sent getversion get the plain Base64 body with no suffix.
                    isSocketConnected = mWebSocketClient!!.send(
                        "{" +
                                "\n\"channel_id\": \"" + videoFeedId + "\"," +
                                "\n\"data\": {\n    \"status\": 200," +
                                "\n\"channel_id\": \"" + videoFeedId + "\"," +
                                "\n    \"body\" : \"${
                                    Base64.encodeToString(
                                        data,
                                        Base64.NO_WRAP
                                    )
                                }\"\n}" +
                                "\n}"

                    )

                }
                // The state is reset after every frame. When several feeds are listed, only the
                // first id in the loop sees a click.
                AppState.setZoomButtonState(0)
            }
        }

        /**
         * Disconnects but keeps the reference, unlike stopSocket. The null check in
         * sendDataToServer then still passes.
         */
        fun stopProxyWebSocketClient() {
            if (mWebSocketClient != null) {
                mWebSocketClient?.disconnect()
            }
        }
    }

    private var context: Context? = null

    /**
     * The index is passed as given. The future returned by CameraX is not observed, so an index
     * outside the camera's range shows no error here.
     */
    private fun setExposureCompensation(value: Int) {
        try {
            if (StreamFragment.STATE.cameraControl != null) {
                StreamFragment.STATE.cameraControl!!.setExposureCompensationIndex(value)
            }
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }
    }

    /**
     * Returns 0 when no camera info is available, when compensation is unsupported, or when
     * reading it throws.
     */
    private fun getExposureCompensation(): Int {
        try {
            if (StreamFragment.STATE.cameraInfo != null) {
                val exposure = StreamFragment.STATE.cameraInfo!!.exposureState
                if (exposure.isExposureCompensationSupported) {
                    return exposure.exposureCompensationIndex
                }
            }
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }
        return 0
    }

    /**
     * Maps the 0–10 scale to 0–1 and clamps it. For example, 15 gives 1.5, which is clamped to
     * 1.0, and -2 is clamped to 0.
     */
    private fun setZoom(value: Float) {
        try {
            StreamFragment.STATE.cameraControl?.setLinearZoom(
                (value / 10.0f).coerceIn(0.0f, MAX_ZOOM_VALUE)
            )
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }
    }

    /**
     * The LiveData value can be null before its first update. Then, and when no camera info
     * exists, the result is 0.
     */
    private fun getCurrentZoomValue(): Float {
        if (StreamFragment.STATE.cameraInfo != null) {
            val zoomState: ZoomState? = StreamFragment.STATE.cameraInfo!!.zoomState.value
            if (zoomState != null) {
                return zoomState.linearZoom
            }
        }
        return 0.0f
    }

    /**
     * An attached fragment is told through the LiveData to stop streaming. Without one, the
     * service stops itself.
     */
    private fun stopStreamingRequestReceived() {
        try {
            StreamFragment.STATE.setStreamingFlag(false)
            AppState.setChecked(false)
            if (IpCameraHttpServer.cameraFragment != null && IpCameraHttpServer.cameraFragment!!
                    .isAdded()
            ) {
                StreamFragment.STATE.checkedLiveData?.postValue(false)
            } else {
                applicationContext.stopService(getIntent(applicationContext))
            }
        } catch (e: Exception) {
            Log.d("TAG", "e: ${e.localizedMessage}")
        }

    }

    /**
     * Without camera permission the service stops and asks not to be restarted. Otherwise it
     * records itself as the context, goes to the foreground, reconnects when a user_id extra is
     * present and picks the frame quality.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (!PermissionHelper2.hasPermission(this, Manifest.permission.CAMERA)) {
            stopSelf()
            return START_NOT_STICKY
        }
        context = this
        setServiceContext(this)
        startNotification()
        if (intent.hasExtra("user_id"))
            setWebSocketURL(intent.getStringExtra("user_id"))

        // Depends on setServiceContext just above. Mobile quality defaults to 50 and Wi-Fi quality
        // to 80.
        mobileDataFrameQuality = if (getConnectionMethod()) {
            AppState.prefs.getInt("video_quality_mobile", 50)
        } else {
            AppState.prefs.getInt("video_quality_wifi", 80)
        }
        // The system restarts the service with the same intent, which reconnects with the same
        // user id.
        return START_REDELIVER_INTENT
    }
}
