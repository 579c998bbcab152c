/*
 * Scans camera frames for QR codes with ML Kit and, when a code with the expected marker appears,
 * stores its token in shared app state, posts it to a server with stored credentials and then
 * leaves the screen. onResume registers the fragment in AppState, creates a single-thread
 * executor, resets codeFound and calls startCamera, which binds preview and analysis use cases.
 * Each frame flows analyzer → scanImage → handleBarcodes → sendUserInfo or closeScreen. codeFound
 * and latestImage are shared between the analyzer thread and the ML Kit listeners, and once
 * codeFound is set later frames are closed unscanned until the next onResume. onPause unbinds the
 * camera and shuts the executor down.
 */
package app.camera.ui

import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.galdara.proxyserver.network.SendUserInfo
import com.galdara.proxyserver.network.ServiceGenerator
import com.galdara.proxyserver.network.UserService
import app.ads.AppState.INSTANCE as AppState
import app.camera.device.StandInCamera
import app.camera.databinding.QrScanBinding
import io.sentry.android.core.SentryLogcatAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QrScanFragment : Fragment() {
    lateinit var binding: QrScanBinding
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Holds the frame most recently handed to the analyzer so that the ML Kit listeners can close
     * it; CameraX does not deliver the next frame to the analyzer until the current one is closed.
     */
    private var latestImage: ImageProxy? = null
    /**
     * Set as soon as a marker code is seen, even if the scan is then throttled, and reset only in
     * onResume.
     */
    private var codeFound = false

    /**
     * Elapsed-realtime milliseconds of the last accepted scan; it starts at 0, so the first match
     * passes once the device has been up for more than a second.
     */
    private var lastScanTime = 0L

    // Configure the BarcodeScannerOptions for QR code scanning
    private fun scanImage(image: InputImage) {
        // Limiting the scanner to the QR format means other barcode types in the frame are never
        // reported to handleBarcodes.
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()

        // Get a BarcodeScanner from MLKitVision
        val scanner = BarcodeScanning.getClient(options)

        // Process the image and handle the result
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                handleBarcodes(barcodes)
            }
            .addOnFailureListener {
                // Closing the frame on failure lets analysis continue with the next frame.
                latestImage?.close()
            }
    }

    /**
     * Closes the frame first whatever the result, then looks only at the first detected barcode;
     * any others in the same frame are ignored.
     */
    private fun handleBarcodes(barcodes: List<Barcode>) {
        latestImage?.close()

        if (barcodes.isNotEmpty()) {
            val barcode = barcodes[0]
            if (barcode.rawValue.toString().contains("galdara")) {
                codeFound = true
                // codeFound is already true here, so a throttled match still stops later frames
                // from being scanned.
                if (isScanThrottled()) return

                // The token is the text after the first "#": "galdara#abc" gives "abc".
                // Without a "#", any stored token is cleared and the screen closes.
                val parts = barcode.rawValue?.split("#")
                // Only the second split part is used: "x#abc#def" splits into [x, abc, def] and
                // gives the token "abc", so anything after a second "#" is dropped.
                if (parts != null && parts.size > 1) {
                    val token = parts[1]
                    AppState.token = token
                    sendUserInfo(token)
                } else {
                    AppState.token = null
                    closeScreen()
                }
            }
        }
    }

    // Ignores scans that come within one second of the last accepted one
    private fun isScanThrottled(): Boolean {
        // With lastScanTime at 5000 ms, a call at 5600 ms gives 600 < 1000 and is rejected without
        // updating the timestamp; a call at 6100 ms is accepted and stores 6100.
        if (SystemClock.elapsedRealtime() - lastScanTime < 1000L) return true
        lastScanTime = SystemClock.elapsedRealtime()
        return false
    }

    /**
     * Marks the app as loaded and pops this screen; the isAdded guard matters because
     * requireActivity throws when the fragment is detached.
     */
    private fun closeScreen() {
        if (isAdded) { // Check if fragment is attached
            AppState.isLoaded = true
            // Leave this screen
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Unlike closeScreen, this marks the app as not loaded and drops the registration that
     * onResume places in AppState before leaving.
     */
    fun clearSession() {
        if (isAdded) { // Check if fragment is attached
            AppState.isLoaded = false
            AppState.qrScanFragment = null
            // Leave this screen
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    // the qr code data will be sent to the server along with the user id and password.
    private fun sendUserInfo(qr_code_data: String) {
        // The second arguments are the fallback values passed to the prefs getter.
        val user_id = AppState.prefs.getString("user_id", "00")
        val user_pass = AppState.prefs.getString("password", "0000")
        val apiService = ServiceGenerator.createService(UserService::class.java)
        if (user_id != null && user_pass != null) {
            if (apiService != null) {
                try {
                    val call = apiService.sendData(SendUserInfo(user_id, user_pass, qr_code_data))
                    // Posts asynchronously; only these two callbacks close the screen, so they are
                    // the only route from a successful scan to leaving.
                    call?.enqueue(object : Callback<String> {
                        // Retrofit calls onResponse for any HTTP status, so error responses close
                        // the screen just like successes.
                        override fun onResponse(
                            call: Call<String>,
                            response: Response<String>
                        ) {
                            Log.d("TAG", "in send the user info $response")
                            closeScreen()
                        }

                        override fun onFailure(
                            call: Call<String>,
                            t: Throwable
                        ) {
                            Log.d("TAG", "in onFailure")
                            // Failures are logged with the request URL and the error message
                            // through the Sentry logcat adapter, and the screen still closes.
                            val request = call.request()
                            SentryLogcatAdapter.d("sendUserInfo", "Request URL: ${request.url}")
                            SentryLogcatAdapter.d("sendUserInfo", "Request e: ${t.localizedMessage}")
                            closeScreen()
                        }
                    })

                } catch (e: java.lang.Exception) {
                    Log.d("TAG", "sendUserInfo: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * Requires binding to be inflated and cameraExecutor to be created, which onCreateView and
     * onResume do first; setup runs on the main executor once the camera provider is ready.
     */
    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.previewView.surfaceProvider)

            imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            // The analyzer runs on cameraExecutor, off the main thread.
            imageAnalysis?.setAnalyzer(cameraExecutor) { imageProxy ->
                latestImage = imageProxy
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                val mediaImage = imageProxy.image
                try {

                    // handles the scenario when the code has been found but the analyze function
                    // is still processing the frame in which the code has been detected.
                    if (!codeFound) {
                        mediaImage?.let {
                            scanImage(InputImage.fromMediaImage(it, rotationDegrees))
                        }
                    } else {
                        latestImage?.close()
                    }
                } catch (e: java.lang.Exception) {
                    Log.d("TAG", "Exception: " + e.localizedMessage)
                }
            }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbinding first keeps repeated startCamera calls from binding the same use cases
                // twice.
                cameraProvider?.unbindAll()
                // Without a camera device (a host with no camera) the stand-in camera is bound.
                camera = if (cameraProvider?.hasCamera(cameraSelector) == true) cameraProvider?.bindToLifecycle(
                    this, cameraSelector, preview, imageAnalysis
                ) else StandInCamera.bindToLifecycle(this, cameraSelector, preview, imageAnalysis!!)
            } catch (e: Exception) {
                // Binding errors are only logged, so the screen stays open with no preview.
                Log.d("TAG", "e: " + e.localizedMessage)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = QrScanBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // Stops frame delivery before the executor is shut down.
        cameraProvider?.unbindAll()
        if (this::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registers this instance in AppState on every resume; clearSession clears that
        // registration.
        AppState.qrScanFragment = this
        if (AppState.isSkipped()) {
            clearSession()
        } else {
            // A new executor is needed on each resume because onPause shut down the previous one,
            // and a shut-down executor cannot take new tasks.
            cameraExecutor = Executors.newSingleThreadExecutor()
            codeFound = false
            startCamera()
        }
    }
}
