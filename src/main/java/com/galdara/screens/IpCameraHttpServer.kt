/*
 * Runs a small HTTP server on the phone's Wi-Fi or hotspot address that serves the bundled www
 * pages, answers camera-control and ONVIF SOAP requests, and streams camera frames to browsers as
 * MJPEG. initialize stores the Context, binds a ServerSocket and launches one IO coroutine that
 * caches the www assets and then loops on acceptConnection, which hands each accepted socket to a
 * ClientHandler running on its own thread. A handler reads the request headers once, picks a reply
 * from the header text and request path, writes it and closes the socket; /videofeed instead stays
 * open while addVideoFrame drops frames into the handler's single pendingFrame slot. Credentials,
 * port, the fragment reference and the client list live in the companion and are shared by every
 * handler, while assetCache and loggedInClients belong to the server instance. shutdown cancels
 * the accept loop, interrupts the handler threads and closes the server socket.
 */
package com.galdara.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import app.camera.ui.StreamFragment
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.galdara.R
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import common.StopErrorImageProvider
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import onvif.OnvifService
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The class is its own coroutine scope, so launch inside it runs on the IO dispatcher under
 * supervisorJob; cancelling that job through shutdown ends every coroutine it started.
 */
class IpCameraHttpServer : CoroutineScope {
    /**
     * Bound by initialize, or rebound by acceptConnection when serverPort has moved away from
     * boundPort; stays null if neither bind succeeds.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Set only by initialize; asset loading, localization, login pages and the ONVIF address
     * lookups dereference it with !!, so initialize has to run before any of them.
     */
    private var context: Context? = null

    /**
     * Its isActive flag is the accept loop's condition in loadAssetsAndServe. Being a
     * SupervisorJob, a failing child coroutine does not cancel it.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Catches exceptions that escape coroutines launched in this scope and only logs their
     * message, so such a failure neither crashes the app nor stops other children.
     */
    private val exceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            SentryLogcatAdapter.d(
                "HttpServer",
                "Coroutine exception: ${throwable.localizedMessage}"
            )
        }

    /**
     * IO dispatcher because accept and socket writes block; the exception handler only takes
     * effect for coroutines started with launch in this scope.
     */
    override val coroutineContext = DispatcherProvider.ioDispatcher + supervisorJob + exceptionHandler


    // Addresses of the clients that logged in with the user name and PIN
    private val loggedInClients: MutableSet<InetAddress> = Collections.synchronizedSet(HashSet())

    /**
     * Companion members are static, so every server instance and every handler thread reads and
     * writes the same credentials, port and client list.
     */
    companion object {
        // A CopyOnWriteArrayList lets addVideoFrame and shutdown iterate while handler threads add
        // or remove themselves, without a ConcurrentModificationException; each iteration sees a
        // snapshot.
        var clientList: MutableList<ClientHandler?>? = CopyOnWriteArrayList()
            private set
        // The last credentials parsed from a /?username= request by any client; one shared pair,
        // so a later submission from another client overwrites them. isAuthFailed reads
        // submittedPassword.
        var submittedUsername = ""
        var submittedPassword = ""
        // Values a client has to supply; run and isLoggedIn compare against them ignoring case.
        // They are also written into pages by sendHttpResponse and applyLocalizedStrings, where
        // sendHttpResponse's !! throws on null.
        var storedUsername: String? = ""
        var storedPassword: String? = ""
        // Starts from AppState.serverPort; initialize moves it on a BindException and saves the
        // new value back to AppState, so the next start tries the moved port.
        var serverPort = AppState.serverPort
            private set
        // Port the current serverSocket was bound to. acceptConnection rebinds whenever this
        // differs from serverPort.
        private var boundPort = 0
        private var counter = 0
        // Held weakly so the server does not keep the fragment alive; cameraFragment turns null
        // once the fragment has been collected, which the callers using ?. tolerate and the ones
        // using !! do not.
        var fragmentRef: WeakReference<StreamFragment>? = null
        val cameraFragment: StreamFragment? get() = fragmentRef?.get()

        fun updatePassword(password: String?) {
            storedPassword = password
        }

        // Finds the IPv4 address of the active network, which the server binds to and the ONVIF
        // replies advertise. Returns null when the network has no IPv4 address or any step throws.
        fun getWifiIpAddress(context: Context): String? {
            var ipAddress: String? = null
            try {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // With no active network getLinkProperties gives null, the non-null cast then
                // throws, and the catch below returns null.
                val linkProperties =
                    connectivityManager.getLinkProperties(connectivityManager.activeNetwork) as LinkProperties
                val linkAddresses: MutableList<LinkAddress> = linkProperties.linkAddresses
                for (address in linkAddresses) {
                    if (address.address is Inet4Address) {
                        ipAddress = address.address.hostAddress!!
                    }
                }
                return ipAddress
            } catch (e: Exception) {
                Log.d("HttpServer", "ipAddressForWifiConnection: e = " + e.localizedMessage)
                return null
            }
        }
    }

    /**
     * Marks the current port as bound before any bind happens. If initialize then hits a
     * BindException it changes serverPort but not boundPort, and that mismatch is what makes
     * acceptConnection bind the new port; e.g. 8080 busy, serverPort becomes 8100 while boundPort
     * stays 8080.
     */
    init {
        boundPort = serverPort
    }

    /**
     * Both the require_password preference and a premium purchase must hold. isLoggedIn and the
     * indexPage getter check only the preference, so the two can disagree for non-premium users.
     */
    private fun isAuthRequired(): Boolean {
        return AppState.prefs.getBoolean("require_password", false) && AppHelper.isPremiumPurchased()
    }

    /**
     * True when a password is required and the last submitted password differs from the stored
     * one, ignoring case; unlike isAuthRequired it skips the premium check. Reported to the page
     * by zoomBtnInOutValue.
     */
    private fun isAuthFailed(): Boolean {
        return (!submittedPassword.equals(storedPassword, ignoreCase = true)
                && AppState.prefs.getBoolean("require_password", false))
    }

    /**
     * Asset file name to bytes, filled by loadAssetFile before the accept loop starts, so handler
     * threads only read it. ByteArrayOutputStream.toString decodes the bytes with the platform
     * default charset.
     */
    private val assetCache = TreeMap<String, ByteArrayOutputStream?>()

    /**
     * Replaces fixed English phrases and placeholder tokens in a page with localized strings,
     * links and the feed address. Returns the input unchanged when no Context has been set.
     */
    private fun applyLocalizedStrings(html: String): String {
        val ctx = context ?: return html
        // Connection type 1 gets the Wi-Fi hint; every other value gets the hotspot hint.
        val connectionHint = if (NavigationDrawer.getConnectionTypeValue() == 1)
            ctx.getString(R.string.broadcast_using_wifi)
        else
            ctx.getString(R.string.broadcast_using_hotspot)

        // mapOf keeps insertion order and the loop below walks it in that order, so longer phrases
        // must come before shorter ones they contain, as "Enter Username And Password" precedes
        // "Enter Username". Later tokens are also searched for inside text inserted by earlier
        // ones.
        val replacements = mapOf(
            "Zoom" to ctx.getString(R.string.zoom),
            "Enter Username And Password" to ctx.getString(R.string.enter_username_and_password),
            "Brightness" to ctx.getString(R.string.brightness),
            "Video Resolution" to ctx.getString(R.string.video_resolution),
            "Camera Light" to ctx.getString(R.string.camera_light),
            "Audio" to ctx.getString(R.string.audio),
            "Switch Camera" to ctx.getString(R.string.switch_camera),
            "Rotate Camera" to ctx.getString(R.string.rotate_camera),
            "Record Video" to ctx.getString(R.string.record_video),
            "Full Screen" to ctx.getString(R.string.full_screen),
            "Enter Username" to ctx.getString(R.string.enter_username),
            "Enter Password" to ctx.getString(R.string.enter_password),
            "ip_cam_allow" to ctx.getString(R.string.allow_it_in_the_windows_firewall),
            "ip_cam_03" to ctx.getString(R.string.device_name),
            "ip_cam_04" to connectionHint,
            "ip_cam_05" to ctx.getString(R.string.if_you_have_problems),
            "ip_cam_06" to ctx.getString(R.string.h264_software),
            "watch_t" to ctx.getString(R.string.watch_this1),
            "ip_cam_08" to ctx.getString(R.string.mjpeg_software),
            "howDoesItWork" to ctx.getString(R.string.how_does_it_work_),
            "Launch" to ctx.getString(R.string.launch),
            "turn_mobile_on" to ctx.getString(R.string.turn_mobile_on),
            "TrnCmeraLghtN" to ctx.getString(R.string.turn_camera_light_on),
            "TnCeraLhtff" to ctx.getString(R.string.turn_camera_light_off),
            "Switch to" to ctx.getString(R.string.switch_to),
            "Front Camera" to ctx.getString(R.string.front_camera),
            "Back Camera" to ctx.getString(R.string.back_camera1),
            "This Camera is Password Protected" to ctx.getString(R.string.camera_is_protected),
            "Logout" to ctx.getString(R.string.logout),
            "Login_btn" to ctx.getString(R.string.login_btn),
            "index_page_zoom_level" to ctx.getString(R.string.zoom_slider),
            "Control your mobile camera" to ctx.getString(R.string.title_const),
            "VIDEO_FEED" to "/videofeed?username=$storedUsername&password=$storedPassword",
            "It seems that this browser does not support MJPEG." to ctx.getString(R.string.broadcast_message_unsupported_mjpeg),
            "If you cannot see the video then install one of the following web browsers:" to ctx.getString(
                R.string.broadcast_message_available_browsers
            ),
            "CameraPreviewCheck" to ctx.getString(R.string.camera_preview_check),
            "Take Screenshot" to ctx.getString(R.string.take_screenshot),
            "Back_Camera" to ctx.getString(R.string.back_camera2),
            "Turn Camera On" to ctx.getString(R.string.turn_camera_on),
            "Turn Camera Off" to ctx.getString(R.string.turn_camera_off),
            "playStoreLink" to ctx.getString(R.string.play_store_link),
            "videoLink" to "https://videos.example/Tutorials/IPPC/IPPC_en.mp4",
            "Home" to ctx.getString(R.string.home),
            "Purchase" to ctx.getString(R.string.purchase),
            "Dnload" to ctx.getString(R.string.dnload),
            "SupportWebReplace" to ctx.getString(R.string.support_web_replace),
            "Resources" to ctx.getString(R.string.resources),
            "About DeskShare" to ctx.getString(R.string.about_company),
            "Privacy Policy" to ctx.getString(R.string.privacy_policy),
            "Contact Us" to ctx.getString(R.string.contact_us),
            "DeskshareLL" to ctx.getString(R.string.company_ll),
            "prchaseLL" to ctx.getString(R.string.purchase_ll),
            "DwnloadLL" to ctx.getString(R.string.dwnload_ll),
            "SpportLL" to ctx.getString(R.string.spport_ll),
            "RsourcesLL" to ctx.getString(R.string.rsources_ll),
            "AoutLL" to ctx.getString(R.string.aout_ll),
            "PivacyPolicyLL" to ctx.getString(R.string.pivacy_policy_ll),
            "CntactUsLL" to ctx.getString(R.string.cntact_us_ll),
            "Turn your mobile phone into an IP Camera" to ctx.getString(R.string.turn_your_mobile_into_an_ip_camera),
            "Record video from IP Phone Camera using Security Monitor Pro on your PC" to ctx.getString(
                R.string.record_video_from_ip_phone_camera_using_security_monitor_pro_on_your_pc
            ),
            "Use Security Monitor Pro to:" to ctx.getString(R.string.use_security_monitor_pro_to),
            "Monitor and record from multiple IP Cameras." to ctx.getString(R.string.monitor_and_record_from_multiple_ip_cameras),
            "Set motion-triggered actions individually for each IP camera like record, take photo, email or FTP upload." to ctx.getString(
                R.string.set_motion_triggered_actions_individually_for_each_ip_camera_like_record_take_photo_email_or_ftp_upload
            ),
            "Schedule IP cameras to monitor for motion daily, weekly or any custom time." to ctx.getString(
                R.string.schedule_ip_cameras_to_monitor_for_motion_daily_weekly_or_any_custom_time
            ),
            "Built-in Media Analyzer for quick review of all captured events." to ctx.getString(
                R.string.built_in_media_analyzer_for_quick_review_of_all_captured_events
            ),
            "Learn more about Security Monitor Pro" to ctx.getString(R.string.learn_more_about_security_monitor_pro),
            "rv_smp_url" to ctx.getString(R.string.rv_smp_url),
            "rv_ippc_smp_video" to "https://videos.example/Tutorials/IPPC/IPPC-2.mp4",
            "broadcastingStopErrorImg" to StopErrorImageProvider().getImage(ctx)
        )

        // Works on one StringBuilder so each token is replaced in place rather than building a new
        // String per replacement.
        val result = StringBuilder(html)
        for ((token, value) in replacements) {
            var idx = result.indexOf(token)
            // Finds every occurrence of the token from left to right; a token with no occurrence
            // gives -1 and is skipped.
            while (idx >= 0) {
                result.replace(idx, idx + token.length, value)
                // Searching resumes after the inserted value, so a value that contains its own
                // token cannot loop: "Zoom" to "Zoomen" in "Zoom Zoom" replaces at 0, resumes at
                // 6, replaces at 7, resumes at 13 and stops.
                idx = result.indexOf(token, idx + value.length)
            }
        }
        return result.toString()
    }

    /**
     * Reads www/filename from the app assets, passes it through filterAsset and caches the result
     * under the bare file name. Returns true when reading failed and false on success; a file that
     * cannot be opened is logged and left out of the cache.
     */
    private fun loadAssetFile(filename: String): Boolean {
        try {
            context!!.resources.assets.open("www/$filename")
                .use {
                    assetCache[filename] = filterAsset(filename, it.readBytes())
                }
            return false
        } catch (ioe: IOException) {
            Log.d("TAG", "exception: ${ioe.localizedMessage}")
            return true
        }
    }

    /**
     * One accept-loop step: rebind if the port changed, then wait up to ten seconds for one
     * client. Every exception is logged and swallowed, so the loop in loadAssetsAndServe regains
     * control and rechecks supervisorJob.
     */
    private fun acceptConnection() {

        try {
            if (boundPort != serverPort) {
                serverSocket?.close()
                // Here any connection type other than 1 binds to the hotspot address, whereas
                // initialize uses the hotspot only for type 2.
                val bindingAddress = if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                    getWifiIpAddress(context!!)
                } else {
                    AppHelper.getLocalHotspotIp()
                }
                // InetAddress.getByName(null) resolves to the loopback address, so a missing Wi-Fi
                // or hotspot address binds the server to loopback.
                val localAddress: InetAddress = InetAddress.getByName(bindingAddress)
                // Backlog of 25 pending connections. The ten-second timeout is what makes accept
                // return periodically, so a cancelled job is noticed within about that long.
                serverSocket = ServerSocket(serverPort, 25, localAddress).apply {
                    soTimeout = 10_000
                }
                boundPort = serverPort
            }
            // The handler is added to clientList before its thread starts, so addVideoFrame can
            // already see it while it is still reading headers.
            serverSocket?.accept()?.let {
                val handler = ClientHandler(it)
                clientList?.add(handler)
                handler.start()
            }
        } catch (e: SocketTimeoutException) {
            SentryLogcatAdapter.d("HttpServer", "SocketTimeoutException ${e.localizedMessage}")
        } catch (e: IOException) {
            SentryLogcatAdapter.d("HttpServer", "IOException ${e.localizedMessage}")
        } catch (e: Throwable) {
            SentryLogcatAdapter.d("HttpServer", "Throwable ${e.localizedMessage}")
        }

    }

    /**
     * Everything runs in one coroutine: all assets are cached before the first accept, so no
     * handler sees a half-filled cache. The loop ends only when supervisorJob is cancelled.
     */
    private fun loadAssetsAndServe() {
        launch {
            try {
                // A failed listing yields null, nothing is cached, and the server still accepts
                // clients but has no pages to serve.
                context!!.assets.list("www")
            } catch (ioe: IOException) {
                Log.d("TAG", "exception: ${ioe.localizedMessage}")
                null
            }?.forEach { loadAssetFile(it) }

            while (supervisorJob.isActive) {
                try {
                    acceptConnection()
                } catch (e: Exception) {
                    Log.d("TAG", "exception: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Entry point: stores the Context, picks the bind address from the connection type, binds the
     * socket and starts serving. Call it once and before anything that needs the Context.
     */
    fun initialize(context: Context?) {
        this.context = context
        var serverAddress: String? = null

        try {
            // Type 1 uses Wi-Fi and type 2 the hotspot; any other value leaves serverAddress null,
            // which binds to loopback.
            if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                serverAddress = getWifiIpAddress(context!!)

            } else if (AppState.prefs.getInt("connectiontype", 1) == 2) {
                serverAddress = AppHelper.getLocalHotspotIp()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(
                IpCameraHttpServer::class.java.name, "Exception", e
            )
        }

        try {
            // Binds port serverPort on the chosen address with a backlog of 25.
            serverSocket = ServerSocket(serverPort, 25, InetAddress.getByName(serverAddress)).apply {
                reuseAddress = true
            }
            // Gives accept a ten-second timeout so the accept loop can notice cancellation.
            serverSocket?.soTimeout = 10_000
        } catch (e: BindException) {
            Log.d("HttpServer", "init: e = " + e.localizedMessage)
            // Moves to a port 20 higher and leaves serverSocket null for acceptConnection to bind
            // later; 8080 becomes 8100, while 65530 becomes 65550, exceeds 65535 and wraps to
            // 9090.
            serverPort += 20
            if (serverPort > 65535) {
                serverPort = 9090
            }
            // Persisted so the next start begins from the port that was moved to.
            AppState.serverPort = serverPort
        } catch (e: IOException) {
            SentryLogcatAdapter.e(
                IpCameraHttpServer::class.java.name, "IOException", e
            )
        } catch (e: Exception) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }

        // Runs even when binding failed, because acceptConnection retries the bind whenever
        // serverPort has moved.
        loadAssetsAndServe()
    }


    /**
     * Offers one frame to every client whose path is the video feed. A client still writing its
     * previous frame keeps that one and misses this frame, since nothing is queued; the same array
     * reference goes to every client without copying.
     */
    suspend fun addVideoFrame(data: ByteArray?) {
        withContext(DispatcherProvider.ioDispatcher) {
            try {
                clientList?.let { list ->
                    for (client in list) {
                        if (client != null) {
                            val path = client.requestPath
                            // Matches "/videofeed" exactly or with a query string, so
                            // "/videofeed?username=cam&password=1234" qualifies and "/videofeeds"
                            // does not.
                            if (path == "/videofeed" || path?.startsWith("/videofeed?") == true) {
                                // Only an empty slot is filled, so a slow client drops frames
                                // instead of building a backlog; writeMjpegFrames clears the slot
                                // after each write.
                                if (client.pendingFrame == null) {
                                    client.pendingFrame = data
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.d(
                    "HttpServer",
                    "addVideoFrame: 5 ${e.localizedMessage}"
                )
            }
        }
    }

    /**
     * Stops serving: cancelling the job ends the accept loop and the scope, so launch on this
     * instance starts nothing afterwards and serving again needs a new instance.
     */
    fun shutdown() {
        supervisorJob.cancel()
        cancel()
        // stop interrupts each handler thread; a streaming handler sleeping between frames then
        // gets an InterruptedException, and run's finally closes its socket.
        clientList?.forEach { it?.stop() }
        clientList?.clear()
        try {
            // Closing the server socket makes a pending accept throw, which acceptConnection logs.
            serverSocket?.close()
        } catch (ioe: IOException) {
            Log.d("TAG", "exception: ${ioe.localizedMessage}")
            Log.d("onCheckedChanged", "onCheckedChanged: ex")
        }
    }

    /**
     * Serves one connection on its own thread: read headers, answer once from the header text and
     * path, then close. Inner class, so it shares the server's Context, assetCache and
     * loggedInClients.
     */
    inner class ClientHandler(socket: Socket) :
        Runnable {
        private val clientSocket: Socket = socket
        private var thread: Thread? = null
        /**
         * Both streams are taken in init, so a socket that fails here throws out of the
         * constructor into acceptConnection's catch and no handler is added.
         */
        private val inputStream: InputStream
        private val outputStream: OutputStream
        /**
         * Header name to value; request lines and other lines without ": " are stored under the
         * empty key, each overwriting the last.
         */
        private val headers = TreeMap<String, String>()
        private val extraHeaders = TreeMap<String, String>()
        private var boundary: String? = null
        /**
         * Set from the first request line and includes the query string, e.g. "/zoominout=35".
         * Also read by addVideoFrame from another thread.
         */
        var requestPath: String? = null
            private set
        private var requestMethod: String? = null
        /**
         * All header lines joined with no separator, so the ONVIF checks in run only see how the
         * last header line ends.
         */
        private var requestHeaders = ""
        /**
         * Single-slot handoff between addVideoFrame on the IO dispatcher and this handler's
         * thread; volatile makes a written frame visible to the other thread.
         */
        @Volatile
        var pendingFrame: ByteArray? = null

        init {
            this.inputStream = clientSocket.getInputStream()
            this.outputStream = clientSocket.getOutputStream()
        }

        /**
         * Writes one part of the multipart stream: boundary line, JPEG headers with the byte
         * length, a blank line, then the image, and flushes. Returns false on any failure so
         * writeMjpegFrames stops streaming.
         */
        private fun writeJpegFrame(jpegData: ByteArray): Boolean {
            try {
                Log.d("calledtime", "writeJpegBoundaryResponse: ")
                val responseHeader =
                    "--${boundary}\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpegData.size}\r\n\r\n"
                outputStream.write(responseHeader.toByteArray())
                outputStream.write(jpegData)
                outputStream.flush()
                return true
            } catch (e: IOException) {
                SentryLogcatAdapter.e(
                    ClientHandler::class.java.name, "writeJpegBoundaryResponse IOException", e
                )
            } catch (e: Exception) {
                SentryLogcatAdapter.e(
                    ClientHandler::class.java.name, "writeJpegBoundaryResponse Exception", e
                )
            }
            return false
        }

        /**
         * Response head sent once before the frames. multipart/x-mixed-replace lets the browser
         * replace each image with the next part; no Content-Length is sent because the body runs
         * until the connection closes.
         */
        private fun writeMjpegHeader() {
            val mjpegHeader =
                "HTTP/1.1 200 OK\nConnection: close\n" + "Cache-Control: no-store, no-cache, must-revalidate, " + "pre-check=0, post-check=0, max-age=0\n" + "Pragma: no-cache\n" + "Expires: -1\n" + "Access-Control-Allow-Origin: *\n" + "Content-Type: multipart/x-mixed-replace;" + "boundary=${boundary}\n\n"
            outputStream.write(mjpegHeader.toByteArray())
            outputStream.flush()
        }

        /**
         * Fills the slider placeholders and credentials into a page, localizes it and writes a 200
         * response. Short data replies such as "true" or a CSV go through the same substitutions
         * and are labelled text/html unless the path ends in .css.
         */
        private fun sendHttpResponse(uri: String?, data: String) {
            val mimeType =
                if (uri?.endsWith(".css") == true) "text/css" else "text/html"
            // With prefs max 4 and min -4 every max="0" becomes max="4" and every min="0" becomes
            // min="-4". The zoom placeholders are named maxzoom and minzoom so this pass leaves
            // them alone.
            var str = data.replace(
                "max=\"0\"", "max=\"" + AppState.prefs.getInt("max_exposure_value", 4) + "\""
            ).replace(
                "min=\"0\"", "min=\"" + AppState.prefs.getInt("min_exposure_value", -4) + "\""
            )

            try {
                // Every value="0" in the page takes the current exposure index; without a bound
                // camera the !! throws, is logged, and the zeros stay.
                str = str.replace(
                    "value=\"0\"",
                    "value=\"" + StreamFragment.STATE.cameraInfo!!.exposureState.exposureCompensationIndex + "\""
                )
            } catch (ex: Exception) {
                Log.d("TAG", "exception: ${ex.localizedMessage}")
            }

            // After the exposure pass, so the zoom bounds written here as max="1.0" and min="0.0"
            // are not rewritten by it.
            str = str.replace(
                "maxzoom=\"0\"", "max=\"1.0\""
            ).replace("minzoom=\"0\"", "min=\"0.0\"")

            try {
                // A linear zoom of 0.35 gives value="0.35". The fallback writes value="0" only
                // after the exposure pass is done, so it keeps 0 instead of taking the exposure
                // index.
                str = str.replace(
                    "valuezoom=\"0\"",
                    "value=\"" + StreamFragment.STATE.cameraInfo!!.zoomState.value!!.linearZoom + "\""
                )
            } catch (ex: Exception) {
                str = str.replace("valuezoom=\"0\"", "value=\"0\"")
                Log.d("TAG", "exception: ${ex.localizedMessage}")
            }

            // !! throws when a stored credential is null; run's catch then ends the request with
            // no reply.
            str = str.replace("ipc_username", storedUsername!!)
                .replace("ipc_password", storedPassword!!)

            try {
                // Without a password requirement the login area is hidden and the page is told to
                // clear its local storage.
                if (AppState.prefs.getBoolean("require_password", false)) {
                    str = str.replace("visibility: visible;", "visibility: visible;")
                } else {
                    str = str.replace("visibility: visible;", "visibility: hidden;")
                    str = str.replace("var clearLocalStorage = false;", "var clearLocalStorage = true;")
                }
            } catch (ex: Exception) {
                Log.d("HttpServer", "e = ${ex.localizedMessage}")
            }

            // Localization runs last, so tokens inserted by the steps above are localized as well.
            str = applyLocalizedStrings(str)

            // Content-Length counts UTF-8 bytes, not characters, so "é" counts 2. Header lines end
            // in a bare newline, and Connection: close tells the client the socket closes after
            // this body.
            val response = "HTTP/1.1 200 OK\n" + "Content-Type: $mimeType; charset=UTF-8\n" + "Cache-Control: no-store, no-cache, must-revalidate, " + "pre-check=0, post-check=0, max-age=0\n" + "Pragma: no-cache\n" + "Expires: -1\n" + "Date: ${formatHttpDate()}\n" + "Content-Length: ${str.toByteArray().size}\n" + "Connection: close\n\n" + str
            outputStream.write(response.toByteArray())
            outputStream.flush()
        }

        /**
         * Reads lines until a blank line, end of stream or an interrupt. The first line with no ":
         * " and at least two space-separated parts sets method and path; "GET /zoominout=35
         * HTTP/1.1" gives GET and "/zoominout=35".
         */
        private fun readHeaders() {
            val headerBuilder = StringBuilder()
            val reader = BufferedReader(InputStreamReader(inputStream))
            while (!Thread.currentThread().isInterrupted) {
                val line: String? = reader.readLine()
                Log.d("HttpServer", "readInputHeaders authorization $line")
                if (line == null || line.trim().isEmpty()) {
                    break
                }
                headerBuilder.append(line)
                // Splits on the first ": " only, so a header value may itself contain colons.
                val separatorIndex = line.indexOf(": ")
                val key: String
                val value: String
                if (separatorIndex < 0) {
                    key = ""
                    value = ""
                    val parts = line.split(" ")
                    // Only the first request-like line counts; later lines without ": " leave the
                    // path as it is.
                    if (parts.size >= 2 && requestPath == null) {
                        requestMethod = parts[0]
                        requestPath = parts[1]
                    }
                } else {
                    key = line.substring(0, separatorIndex)
                    value = line.substring(separatorIndex + 2)
                }
                headers[key] = value
            }

            requestHeaders = headerBuilder.toString()
        }

        /**
         * Replies "true" or "false" from the preference alone, with no premium check. Reached
         * before the login gate, so clients that are not logged in can call it.
         */
        private fun isPasswordRequired() {
            Log.d("IPPCUP", "in isPasswordRequired")
            val result =
                AppState.prefs.getBoolean("require_password", false)
            sendHttpResponse(requestPath, "$result")
        }

        /**
         * Used for "/": with a password required it returns the login page even for logged-in
         * clients; otherwise the cached index.html, or an empty string when it is not cached.
         */
        private val indexPage: String
            get() {
                var indexPageString = ""
                if (AppState.prefs.getBoolean("require_password", false)) {
                    indexPageString = buildLoginPageText(false, false, false)
                } else {
                    ("index.html").let {
                        assetCache[it]?.let {
                            indexPageString = it.toString()
                        }
                    }
                }
                return indexPageString
            }

        /**
         * Unlike indexPage this uses isAuthRequired, so logged-in clients and non-premium users
         * get index.html.
         */
        private fun sendIndexPage() {
            Log.d("IPPC", "in index")
            val returnStr: String
            if (!isLoggedIn() && isAuthRequired()) {
                returnStr = buildLoginPageText(false, false, false)
            } else {
                Log.d("IPPC", "in if /index")
                returnStr = assetCache["index.html"]?.toString() ?: ""
            }
            sendHttpResponse(requestPath, returnStr)
        }

        /**
         * Records the client's address so that later requests from it pass isLoggedIn, then sends
         * index.html, or an empty body when it is not cached.
         */
        private fun logInAndSendIndexPage() {
            val indexpage =
                ("index.html").let {
                    assetCache[it]?.toString() ?: ""
                }
            loggedInClients.add(clientSocket.inetAddress)
            sendHttpResponse(requestPath, indexpage)
        }

        /**
         * The reply goes out before the rotation; if the fragment is gone, !! throws after the
         * reply and run only logs it.
         */
        private fun rotateCamera() {
            sendHttpResponse(requestPath, "rotate camera call")
            AppHelper.rotateStream()
            cameraFragment!!.startPreview()
        }

        /**
         * Replies with "username&password" from the stored values; only reached after the login
         * gate.
         */
        private fun unamePass() {
            Log.d("IPPCUP", "in unamepass")
            val tempStr = "$storedUsername&$storedPassword"
            sendHttpResponse(requestPath, tempStr)
        }

        /**
         * ONVIF replies carry the address a client should connect to: type 1 uses Wi-Fi, any other
         * the hotspot. !! throws when that address is unavailable, and run's catch closes the
         * socket with no reply. getCapabilities, getServices, getSnapshotUri and getStreamUri pick
         * the address the same way.
         */
        private fun getNetworkInterfaces() {
            Log.d("IPPCSMP", "sending GetNetworkInterfaces")
            val ip: String
            if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                ip = getWifiIpAddress(context!!)!!
            } else {
                ip = AppHelper.getLocalHotspotIp()!!
            }
            writeHttpResponse(OnvifService.getNetworkInterfaces(ip), clientSocket)
        }

        private fun getCapabilities() {
            Log.d("IPPCSMP", "sending GetCapabilities")
            val ip: String
            if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                ip = getWifiIpAddress(context!!)!!
            } else {
                ip = AppHelper.getLocalHotspotIp()!!
            }
            writeHttpResponse(OnvifService.getCapabilities(ip), clientSocket)
        }

        /**
         * Device information is built from fixed strings, not read from the device.
         */
        private fun getDeviceInformation() {
            val returnStr = OnvifService.getDeviceInformation(
                "IP Phone Camera", "Android", "7.2", "v7.2", "IP Phone Camera v7.2"
            )
            Log.d("IPPCSMP", "sending getDeviceInformation")
            writeHttpResponse(returnStr, clientSocket)
        }

        private fun getServices() {
            Log.d("IPPCSMP", "sending GetServices")
            val ip: String
            if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                ip = getWifiIpAddress(context!!)!!
            } else {
                ip = AppHelper.getLocalHotspotIp()!!
            }
            writeHttpResponse(OnvifService.getServices(ip), clientSocket)
        }

        private fun getNodes() {
            Log.d("IPPCSMP", "sending GetNodes")
            writeHttpResponse(OnvifService.nodes, clientSocket)
        }

        private fun getProfiles() {
            Log.d("OnvifServer", "in accept request GetProfiles")
            val returnStr = OnvifService.profiles
            Log.d("IPPCSMP", "sending getProfiles")
            writeHttpResponse(returnStr, clientSocket)
        }

        private fun getProfile() {
            Log.d("IPPCSMP", "sending GetProfile")
            writeHttpResponse(OnvifService.profile, clientSocket)
        }

        private fun wsdlGetProfile() {
            Log.d("IPPCSMP", "sending wsdlGetProfile")
            writeHttpResponse(OnvifService.profile, clientSocket)
        }

        private fun getVideoEncoderConfigurationOptions() {
            Log.d("IPPCSMP", "sending GetVideoEncoderConfigurationOptions")
            writeHttpResponse(OnvifService.videoEncoderConfigurationOptions, clientSocket)
        }

        private fun getSnapshotUri() {
            Log.d("OnvifServer", "in accept request GetSnapshotUri")
            val ip: String
            if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                ip = getWifiIpAddress(context!!)!!
            } else {
                ip = AppHelper.getLocalHotspotIp()!!
            }
            val returnStr = OnvifService.getSnapshotUri(ip)
            Log.d("HttpServer", "acceptRequest: " + returnStr)
            Log.d("IPPCSMP", "sending getSnapshotUri")
            writeHttpResponse(returnStr, clientSocket)
        }

        private fun getStreamUri() {
            Log.d("HttpServer", "in accept request GetStreamUri")
            val ip: String
            if (AppState.prefs.getInt("connectiontype", 1) == 1) {
                ip = getWifiIpAddress(context!!)!!
            } else {
                ip = AppHelper.getLocalHotspotIp()!!
            }
            val str = OnvifService.getStreamUri(ip)
            Log.d("IPPCSMP", "sending getStreamUri")
            writeHttpResponse(str, clientSocket)
        }

        private fun getScopes() {
            Log.d("IPPCSMP", "sending GetScopes")
            writeHttpResponse(OnvifService.scopes, clientSocket)
        }

        private fun getDns() {
            Log.d("IPPCSMP", "sending GetDNS")
            writeHttpResponse(OnvifService.dns, clientSocket)
        }

        private fun getVideoSources() {
            Log.d("IPPCSMP", "sending GetVideoSources")
            writeHttpResponse(OnvifService.videoSources, clientSocket)
        }

        private fun wsdlGetVideoSources() {
            Log.d("IPPCSMP", "sending wsdlGetVideoSources")
            writeHttpResponse(OnvifService.videoSources, clientSocket)
        }

        private fun getAudioSources() {
            Log.d("IPPCSMP", "sending GetAudioSources")
            writeHttpResponse(OnvifService.audioSources, clientSocket)
        }

        private fun getVideoEncoderConfigurations() {
            Log.d("IPPCSMP", "sending GetVideoEncoderConfigurations")
            writeHttpResponse(OnvifService.videoEncoderConfigurations, clientSocket)
        }

        private fun getVideoSourcesConfiguration() {
            Log.d("IPPCSMP", "sending GetVideoSourcesConfiguration")
            writeHttpResponse(OnvifService.videoSourcesConfiguration, clientSocket)
        }

        private fun getVideoSourcesConfigurations() {
            Log.d("IPPCSMP", "sending GetVideoSourcesConfigurations")
            writeHttpResponse(OnvifService.videoSourcesConfigurations, clientSocket)
        }

        private fun setVideoEncoderConfiguration() {
            Log.d("IPPCSMP", "sending SetVideoEncoderConfiguration")
            writeHttpResponse(OnvifService.setVideoEncoderConfiguration, clientSocket)
        }

        private fun createProfile() {
            Log.d("IPPCSMP", "sending CreateProfile")
            writeHttpResponse(OnvifService.createProfile(), clientSocket)
        }

        private fun getAudioSourceConfiguration() {
            Log.d("IPPCSMP", "sending GetAudioSourceConfiguration")
            writeHttpResponse(OnvifService.audioSourceConfiguration, clientSocket)
        }

        private fun wsdlGetAudioSourceConfigurations() {
            Log.d("IPPCSMP", "sending wsdlGetAudioSourceConfigurations")
            writeHttpResponse(OnvifService.audioSourceConfiguration, clientSocket)
        }

        private fun getAudioEncoderConfigurations() {
            Log.d("IPPCSMP", "sending GetAudioEncoderConfigurations")
            writeHttpResponse(OnvifService.audioEncoderConfigurations, clientSocket)
        }

        /**
         * Each client gets a new thread rather than a pooled one. Keep-alive failure is only
         * logged; the handler still runs.
         */
        fun start() {
            try {
                clientSocket.keepAlive = true
            } catch (ex: SocketException) {
                Log.d("TAG", "exception: ${ex.localizedMessage}")
            }


            thread = Thread(this)
            thread!!.start()
        }

        /**
         * Fixed order: read headers, answer an ONVIF request by how the header text ends, then
         * answer by path. The ONVIF writer closes the socket, so a path reply attempted afterwards
         * fails and is only logged by the catch below.
         */
        override fun run() {
            try {
                readHeaders()
                var message = ""
                Log.d("HttpServer", "run request : $requestPath")
                Log.d("IPPCSMP", "str = $requestHeaders")
                // ONVIF SOAP requests are recognised by the end of the collected header text
                when {
                    requestHeaders.endsWith("GetNetworkInterfaces") -> getNetworkInterfaces()
                    requestHeaders.endsWith("GetCapabilities") -> getCapabilities()
                    requestHeaders.endsWith("GetDeviceInformation") -> getDeviceInformation()
                    requestHeaders.endsWith("GetServices") -> getServices()
                    requestHeaders.endsWith("GetNodes") -> getNodes()
                    requestHeaders.endsWith("GetProfiles") -> getProfiles()
                    requestHeaders.endsWith("GetProfile") -> getProfile()
                    requestHeaders.endsWith("wsdlGetProfile") -> wsdlGetProfile()
                    requestHeaders.endsWith("GetVideoEncoderConfigurationOptions") -> getVideoEncoderConfigurationOptions()
                    requestHeaders.endsWith("GetSnapshotUri") -> getSnapshotUri()
                    requestHeaders.endsWith("GetStreamUri") -> getStreamUri()
                    requestHeaders.endsWith("GetScopes") -> getScopes()
                    requestHeaders.endsWith("GetDNS") -> getDns()
                    requestHeaders.endsWith("GetVideoSources") -> getVideoSources()
                    requestHeaders.endsWith("wsdlGetVideoSources") -> wsdlGetVideoSources()
                    requestHeaders.endsWith("GetAudioSources") -> getAudioSources()
                    requestHeaders.endsWith("GetVideoEncoderConfigurations") -> getVideoEncoderConfigurations()
                    requestHeaders.endsWith("GetVideoSourcesConfiguration") -> getVideoSourcesConfiguration()
                    requestHeaders.endsWith("GetVideoSourcesConfigurations") -> getVideoSourcesConfigurations()
                    requestHeaders.endsWith("SetVideoEncoderConfiguration") -> setVideoEncoderConfiguration()
                    requestHeaders.endsWith("CreateProfile") -> createProfile()
                    requestHeaders.endsWith("GetAudioSourceConfiguration") -> getAudioSourceConfiguration()
                    requestHeaders.endsWith("wsdlGetAudioSourceConfigurations") -> wsdlGetAudioSourceConfigurations()
                    requestHeaders.endsWith("GetAudioEncoderConfigurations") -> getAudioEncoderConfigurations()
                }
                // The path checks below still run after this, because no branch returns.
                if (requestPath == "/index") {
                    sendIndexPage()
                }
                // Loading "/" resets the camera to the back lens and answers with indexPage; any
                // other path first tries a cached file.
                if (requestPath == "/") {
                    Log.d("IPPC", "/ request is called $requestPath")
                    resetBackCamera()
                    message = indexPage
                } else {
                    // Closing and flushing a ByteArrayOutputStream have no effect, so the cached
                    // entry stays usable for later requests.
                    val fileContents = serveFile()
                    if (fileContents != null) {
                        message = fileContents.toString()
                        fileContents.flush()
                        fileContents.close()
                    }
                }
                when {
                    // Branch order matters: served files win; /isPasswordRequired and login
                    // submissions are handled before the login gate so clients that are not logged
                    // in can reach them; the commands come after the gate.
                    message.isNotEmpty() -> {
                        sendHttpResponse(requestPath, message)
                    }
                    requestPath == "/isPasswordRequired" -> isPasswordRequired()
                    requestPath!!.startsWith("/?username=") -> {
                        Log.d("IPPC", "/?username is called $requestPath")
                        try {
                            // "/?username=cam&password=1234" split on "=" gives ["/?username",
                            // "cam&password", "1234"], so the user name is "cam" and the password
                            // "1234", both URL-decoded. A password containing "=" is cut at it; a
                            // malformed request keeps the previously submitted values.
                            submittedUsername = requestPath!!.split("=")[1].split("&")[0]
                            Log.d("HttpServer", "run: $submittedUsername")
                            submittedPassword = requestPath!!.split("=")[2]
                            submittedUsername = URLDecoder.decode(submittedUsername, "UTF-8")
                            submittedPassword = URLDecoder.decode(submittedPassword, "UTF-8")
                        } catch (ex: Exception) {
                            Log.d("HttpServer", "run: e = " + ex.localizedMessage)
                        }

                        // Both comparisons ignore case; the booleans also pick the error text in
                        // buildLoginPageText.
                        val uNameSame = submittedUsername.equals(storedUsername, true)
                        val pwdSame = submittedPassword.equals(storedPassword, true)

                        if (uNameSame && pwdSame) {
                            logInAndSendIndexPage()
                        } else {
                            sendHttpResponse(requestPath, buildLoginPageText(true, uNameSame, pwdSame))
                        }
                    }
                    // With a password required, a client that has not logged in gets the login page
                    // for the camera's pages, controls and feed (ONVIF requests are answered above)
                    !isLoggedIn() && requestPath != "/index" && !requestPath!!.startsWith("/onvif") ->
                        sendHttpResponse(requestPath, buildLoginPageText(false, false, false))
                    requestPath == "/unamepass" -> unamePass()
                    requestPath == "/rotatecamera" -> {
                        rotateCamera()
                    }

                    requestPath == "/flashlight_on_off" -> flashLightOnOff()
                    requestPath == "/camera_switch" -> cameraSwitch()
                    // startsWith lets these paths carry a value after the name, parsed by each
                    // handler at a fixed offset.
                    requestPath!!.startsWith("/initializeValues") -> initializeValues()
                    requestPath!!.startsWith("/blackwhitebalance") -> updateExposureCompensation()
                    requestPath == "/zoomBtnInOutValue" -> zoomBtnInOutValue()
                    requestPath!!.startsWith("/zoominout") -> zoomInOut()
                    requestPath!!.startsWith("/turnCameraOnOff") -> turnCameraOnOff()
                    requestPath == "/logoutuser" -> logoutUser()
                    // Keeps this thread and socket busy until a frame write fails or the thread is
                    // interrupted.
                    requestPath!!.startsWith("/videofeed") -> writeMjpegFrames()

                }
            } catch (e: Exception) {
                // Any failure, including the InterruptedException from stop, ends the request and
                // falls through to cleanup.
                Log.d("HttpServer", "Exception", e)
            } finally {
                // Removing the handler stops addVideoFrame from offering it frames; the socket is
                // closed whether or not a reply was written.
                clientList?.remove(this)
                try {
                    clientSocket.close()
                } catch (ex: Exception) {
                    Log.d("TAG", "exception: ${ex.localizedMessage}")
                }
            }
        }

        /**
         * True when no password is required, this client's address has logged in, or the request
         * names the stored user name and PIN (as the page's video feed address does).
         */
        private fun isLoggedIn(): Boolean {
            // A client passes without a query check when the preference is off or its address has
            // logged in.
            if (!AppState.prefs.getBoolean("require_password", false) || clientSocket.inetAddress in loggedInClients) {
                return true
            }
            // "/videofeed?username=cam&password=1234" gives {username=cam, password=1234}. A path
            // with no '?' yields only an empty key, so both lookups are null and fail against
            // non-null stored values; malformed percent escapes make URLDecoder throw, which run
            // catches.
            val query = requestPath!!.substringAfter('?', "").split("&").associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            return query["username"].equals(storedUsername, true) && query["password"].equals(storedPassword, true)
        }

        /**
         * Only interrupts; a thread blocked reading the socket is not woken by this, while one
         * sleeping between frames is.
         */
        fun stop() {
            thread?.interrupt()
            thread = null
        }

        /**
         * Sends the stream head, then polls the frame slot every 30 ms. isClosed and isConnected
         * reflect the local socket only, so a disconnected viewer is detected when a write fails.
         */
        private fun writeMjpegFrames() {
            writeMjpegHeader()
            while (!clientSocket.isClosed && clientSocket.isConnected) {
                val frame = pendingFrame
                if (frame == null) {
                    Thread.sleep(30)
                    continue
                }

                val success = writeJpegFrame(frame)
                if (!success) {
                    Log.d("HttpServer", " connection close ")
                    // Clears the slot on failure too, so a stale frame is not left behind for this
                    // handler.
                    pendingFrame = null
                    return
                }
                // Emptying the slot lets addVideoFrame offer the next frame, so the frame rate
                // follows both the producer and this client's write speed.
                pendingFrame = null
            }
        }

        /**
         * Replies with seven comma-separated values: mode, 0 for the back camera or 1 otherwise,
         * torch flag, zoom percent, exposure index, and min and max exposure. Mode 1, back camera,
         * torch off, zoom 0.357, exposure 0 gives "1,0,0,35,0,-4,4".
         */
        private fun initializeValues() {
            val minExp = AppState.prefs.getInt("min_exposure_value", -4)
            val maxExp = AppState.prefs.getInt("max_exposure_value", 4)
            val frontCameraFlag =
                if (StreamFragment.STATE.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) 0 else 1
            val torchState = StreamFragment.STATE.cameraInfo!!.torchState.value

            // An unknown torch state reports 1, the same as on.
            val flashValue = if (torchState != null && torchState == TorchState.OFF) 0 else 1
            val currentExposure =
                StreamFragment.STATE.cameraInfo!!.exposureState.exposureCompensationIndex
            val zoom = StreamFragment.STATE.cameraInfo!!.zoomState.value!!.linearZoom

            // Truncates toward zero: 0.357 gives 35.
            val intZoom = (zoom.times(100)).toInt()

            sendHttpResponse(requestPath,
                listOf(
                    AppState.mode,
                    frontCameraFlag,
                    flashValue,
                    intZoom,
                    currentExposure,
                    minExp,
                    maxExp
                ).joinToString(",")
            )
        }

        /**
         * Replies with whether the switch control in the fragment is checked; when it is, the main
         * thread turns the torch off, flips between the default back and front cameras and
         * restarts the preview. The reply is written before that main-thread work runs.
         */
        private fun cameraSwitch() {
            val isEnabled =
                cameraFragment?.binding?.cameraSwitch?.isChecked == true

            CoroutineScope(DispatcherProvider.mainDispatcher).launch {
                if (isEnabled) {
                    AppState.isClosed = true
                    StreamFragment.STATE.cameraControl?.enableTorch(false)
                    StreamFragment.STATE.cameraSelector =
                        if (StreamFragment.STATE.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        else
                            CameraSelector.DEFAULT_BACK_CAMERA
                    cameraFragment?.startPreview()
                }
            }
            sendHttpResponse(requestPath, isEnabled.toString())
        }

        /**
         * Acts only when the active camera is the default back camera: a flash unit with the torch
         * reported OFF turns it on; any other case, including an unknown torch state or no flash
         * unit, turns it off.
         */
        private fun flashLightOnOff() {
            Log.d(
                "IPPCFlash",
                "Flash on off api called 781 Httpserver"
            )
            val isBackCameraActive =
                StreamFragment.STATE.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA
            // This first reply reports the selected camera, not the torch state.
            sendHttpResponse(requestPath, isBackCameraActive.toString())
            if (StreamFragment.STATE.activeCameraSelector != null) {
                if (StreamFragment.STATE.activeCameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                    sendHttpResponse(requestPath, "")
                    if (StreamFragment.STATE.cameraInfo!!.hasFlashUnit()) {
                        // Check if the torch is currently off
                        val flashLightStatus =
                            StreamFragment.STATE.cameraInfo!!.torchState.value

                        if (flashLightStatus != null && flashLightStatus == TorchState.OFF) {
                            Log.d("IPPC", "flashLightStatus = 1")
                            Log.d(
                                "IPPCFlash",
                                "enable torch true 791 Httpserver"
                            )
                            StreamFragment.STATE.cameraControl!!.enableTorch(true)
                            return
                        }
                    }
                    Log.d("IPPC", "flashLightStatus = 0")
                    Log.d(
                        "IPPCFlash",
                        "enable false true 792 Httpserver"
                    )
                    StreamFragment.STATE.cameraControl!!.enableTorch(false)
                }
            }
        }

        /**
         * substring(17) skips the 16 characters of "/turnCameraOnOff" plus one separator, so
         * "/turnCameraOnOff=2" sets mode 2. A non-number throws after the reply is sent, and run
         * only logs it.
         */
        private fun turnCameraOnOff() {
            sendHttpResponse(requestPath, "camera turnOnOffCalled")
            requestPath?.let {
                val mode = it.substring(17).toInt()
                AppState.mode = mode
                cameraFragment?.updateViewsForMode(mode)
            }
        }

        /**
         * Removes this address from the logged-in set, puts mode back to 1 and, when the switch
         * control is checked, restores back camera, ROTATION_90, offset 0 and mode-1 views on the
         * main thread. The reply is written before that reset runs.
         */
        private fun logoutUser() {
            loggedInClients.remove(clientSocket.inetAddress)
            AppState.mode = 1
            sendHttpResponse(requestPath, "user Logout and all things are reset")
            CoroutineScope(DispatcherProvider.mainDispatcher).launch {
                val isEnabled =
                    cameraFragment?.binding?.cameraSwitch?.isChecked == true
                if (isEnabled) {
                    StreamFragment.STATE.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                    StreamFragment.STATE.rotation = Surface.ROTATION_90
                    StreamFragment.STATE.rotationOffset = 0
                    cameraFragment?.updateViewsForMode(1)
                    cameraFragment?.startPreview()
                }
            }
        }

        /**
         * substring(11) skips the 10 characters of "/zoominout" plus one separator;
         * "/zoominout=35" sets linear zoom 0.35. Values outside 0 to 100 are passed on unchanged.
         */
        private fun zoomInOut() {
            sendHttpResponse(requestPath, "zoominout  call")
            requestPath?.let {
                val zoomValue = it.substring(11).toInt()
                StreamFragment.STATE.cameraControl?.setLinearZoom(zoomValue.toFloat() / 100)
            }
        }

        /**
         * Replies "zoom*100,active,authRequired,authFailed"; zoom 0.5, isActive true, auth
         * required and the password matching give "50.0,1,1,0". The active flag is cleared as it
         * is reported, so the next poll sees 0. A missing camera throws NullPointerException,
         * logged here with no reply sent.
         */
        private fun zoomBtnInOutValue() {
            run {
                try {
                    var activeFlag = 1
                    if (AppState.isActive) {
                        AppState.isActive = false
                    } else {
                        activeFlag = 0
                    }
                    var authRequired = 0
                    var authFailed = 0
                    if (isAuthRequired()) {
                        authRequired = 1
                    }
                    if (isAuthFailed()) {
                        authFailed = 1
                    }

                    val tempZoomValue =
                        (StreamFragment.STATE.cameraInfo!!.zoomState.value!!.linearZoom * 100).toString() + "," + activeFlag + "," + authRequired + "," + authFailed

                    sendHttpResponse(requestPath, tempZoomValue)
                    AppState.zoomButtonState = 0
                } catch (e: NullPointerException) {
                    Log.d("HttpServer", "exception = " + e.localizedMessage)
                }
            }
        }

        /**
         * substring(19) skips the 18 characters of "/blackwhitebalance" plus one separator, so
         * "/blackwhitebalance=-2" sets exposure index -2. The reply goes first; parse errors are
         * logged here and no camera control means no change.
         */
        private fun updateExposureCompensation() {
            sendHttpResponse(requestPath, "blackwhitebalance call")
            try {
                val exposureIndex = requestPath!!.substring(19).toInt()
                val cameraControl =
                    StreamFragment.STATE.cameraControl
                if (cameraControl != null) {
                    cameraControl.setExposureCompensationIndex(exposureIndex)
                }
            } catch (ex: Exception) {
                Log.d(
                    "HttpServer",
                    "/blackwhitebalance exception occured = " + ex.localizedMessage
                )
            }
        }

        /**
         * Looks up the path without its leading slash, query included, so "/style.css" finds
         * "style.css" and "/style.css?x=1" finds nothing. login.html is served to anyone; other
         * files only when isLoggedIn is true, otherwise null.
         */
        private fun serveFile(): ByteArrayOutputStream? {
            var contents: ByteArrayOutputStream? = null
            requestPath?.let {
                val filePath = it.substring(1)
                contents = assetCache[filePath]?.takeIf { filePath == "login.html" || isLoggedIn() }
            }
            return contents
        }

        /**
         * Writes a SOAP 200 response with CRLF line endings and the body's UTF-8 byte length.
         * Returns without writing when the socket is already closed.
         */
        @Throws(IOException::class)
        private fun writeHttpResponse(
            str: String,
            socket: Socket
        ) {
            try {
                if (!socket.isConnected || socket.isClosed) {
                    return
                }

                val outputStream = socket.outputStream
                // use closes the writer, which closes the socket's output stream and with it the
                // socket, so nothing more can be written on this connection.
                outputStream.bufferedWriter().use { writer ->
                    writer.write("HTTP/1.1 200 OK\r\n")
                    writer.write("Content-Length: ${str.toByteArray().size}\r\n")
                    writer.write("Content-Type: application/soap+xml; charset=\"utf-8\"\r\n")
                    writer.write("Date: ${formatHttpDate()}\r\n")
                    writer.write("Proxy-Connection: close\r\n")
                    writer.write("Server: IP Phone Camera\r\n")
                    writer.write("\r\n")
                    writer.write(str)
                    writer.flush()
                }
            } catch (e: SocketException) {
                Log.d(
                    "HttpServer",
                    "writeResponseOverSocket: " + e.localizedMessage
                )
            }
        }

        /**
         * Builds an HTTP date header value in GMT. Locale.US keeps day and month names in English
         * on any device, and a new SimpleDateFormat per call means no formatter is shared between
         * handler threads.
         */
        private fun formatHttpDate(): String {
            val calendar = Calendar.getInstance()
            val format: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            return format.format(calendar.time)
        }

        /**
         * Runs on the main thread and only when the switch control is checked: back camera,
         * ROTATION_90, offset 0, the isFailed flag set, and the preview restarted. The mode is
         * left unchanged.
         */
        private fun resetBackCamera() {
            CoroutineScope(DispatcherProvider.mainDispatcher).launch {
                val isEnabled =
                    cameraFragment?.binding?.cameraSwitch?.isChecked == true
                if (isEnabled) {
                    StreamFragment.STATE.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                    StreamFragment.STATE.rotation = Surface.ROTATION_90
                    StreamFragment.STATE.rotationOffset = 0
                    AppState.isFailed = true
                    cameraFragment?.startPreview()
                }
            }
        }

    }

    /**
     * Copies an asset's bytes unchanged except for login.html, whose text from the
     * camera_number_begin marker up to the end marker is cut out before caching.
     */
    private fun filterAsset(filename: String, bytes: ByteArray): ByteArrayOutputStream {
        val contents = ByteArrayOutputStream()
        try {
            if (filename != "login.html") {
                contents.write(bytes)
            } else {
                val htmlString = bytes.toString(Charsets.UTF_8)
                val startIndex = htmlString.indexOf("<!-- camera_number_begin -->")
                val endIndex = htmlString.indexOf("<!-- camera_number_end -->")

                if (startIndex != -1 && endIndex != -1) {
                    // Get the parts before and after the camera number section
                    val beforeTags = htmlString.substring(0, startIndex)
                    // afterTags starts at the end marker, so that marker stays: "A<!--
                    // camera_number_begin -->X<!-- camera_number_end -->B" becomes "A<!--
                    // camera_number_end -->B".
                    val afterTags = htmlString.substring(endIndex)

                    // Combine the parts
                    val modifiedHtml = beforeTags + afterTags
                    contents.write(modifiedHtml.toByteArray(Charsets.UTF_8))
                } else {
                    contents.write(bytes)
                }
            }
        } catch (ioe1: IOException) {
            Log.d("TAG", "exception: ${ioe1.localizedMessage}")
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the returned stream can still
                // be read with toString.
                contents.close()
            } catch (ioe2: IOException) {
                Log.d("TAG", "exception: ${ioe2.localizedMessage}")
            }
        }
        return contents
    }

    /**
     * Builds the login page from the cached login.html with localized labels and links. The result
     * goes through sendHttpResponse, which applies applyLocalizedStrings as well, so phrases left
     * here are localized there.
     */
    private fun buildLoginPageText(isWrongPassword: Boolean, uNameSame: Boolean, pwdSame: Boolean): String {
        assetCache["login.html"].toString().let { str ->
            val ctx = context!!
            // Now to do the replacements
            var tempStr = str.replace(
                "broadcast_message", ctx.getString(R.string.broadcasting_from)
            ).replace("enter_password", ctx.getString(R.string.enter_password))
                .replace("enter_username", ctx.getString(R.string.enter_username))
                .replace("submit_button_text", ctx.getString(R.string.submit_button_text_))
                .replace("ten_digits", ctx.getString(R.string.ten_digits))
                .replace("Home", ctx.getString(R.string.home)).replace(
                    "Purchase", ctx.getString(R.string.purchase)
                ).replace("Download", ctx.getString(R.string.dnload))
                .replace(
                    "SupportWebReplace", ctx.getString(R.string.support_web_replace)
                ).replace("Resources", ctx.getString(R.string.resources)).replace(
                    "About DeskShare", ctx.getString(R.string.about_company)
                ).replace(
                    "Privacy Policy", ctx.getString(R.string.privacy_policy)
                ).replace("Contact Us", ctx.getString(R.string.contact_us))
                .replace("site_name", ctx.getString(R.string.company_ll)).replace(
                    "purchase_name", ctx.getString(R.string.purchase_ll)
                ).replace("download_name", ctx.getString(R.string.dwnload_ll))
                .replace("support_name", ctx.getString(R.string.spport_ll)).replace(
                    "resource_name", ctx.getString(R.string.rsources_ll)
                ).replace("about_name", ctx.getString(R.string.aout_ll)).replace(
                    "privacy_name", ctx.getString(R.string.pivacy_policy_ll)
                ).replace("contact_name", ctx.getString(R.string.cntact_us_ll))
            // After a failed submission: both wrong shows the wrong-user-and-password text, only
            // the user name wrong uses the enter_username string, and only the password wrong uses
            // the wrong-password text.
            if (isWrongPassword) {
                tempStr = if (!uNameSame && !pwdSame)
                    tempStr.replace(
                        "Enter Username And Password",
                        ctx.getString(R.string.wrong_username_and_password)
                    )
                else if (!uNameSame)
                    tempStr.replace(
                        "Enter Username", ctx.getString(R.string.enter_username)
                    )
                else
                    tempStr.replace(
                        "Enter Password", ctx.getString(R.string.wrong_password)
                    )
                // Switching the class is what makes the message element visible on the page.
                tempStr = tempStr.replace("class=\"msg\"", "class=\"msgVisible\"")
            } else {
                // With no error to report the wrong_password placeholder is removed.
                tempStr = tempStr.replace("wrong_password", "")
            }

            return tempStr
        }
    }

}
