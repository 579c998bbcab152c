package app.camera.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.Image
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.camera.device.StandInCamera
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.example.commoncodelibrary.utils.SettingsNavigator.INSTANCE as SettingsNavigator
import com.galdara.R
import com.galdara.databinding.FragmentMainBinding
import com.galdara.screens.IpCameraHttpServer
import com.galdara.screens.NavigationDrawer
import com.galdara.screens.UserSession
import com.galdara.service.BackGroundService
import com.galdara.service.WebSocketsService
import app.ads.AppHelper
import app.ads.AppState.INSTANCE as AppState
import app.ads.ImageSender
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreamFragment : Fragment() {

    /**
     * Registered during property initialisation, because the Activity Result API requires
     * registration before the fragment is started.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                toggleCamera(true)
            } else {
                // A refused permission unchecks the switch, which through its listener runs the
                // stop path.
                lifecycleScope.launch {
                    withContext(DispatcherProvider.mainDispatcher) {
                        binding.streamSwitch.isChecked = false
                    }
                }
            }
        }

    // Under another JVM name, so NavigationDrawer's getBinding() can be the null-safe form below.
    @get:JvmName("requireBinding")
    lateinit var binding: FragmentMainBinding

    /** Null until the view exists. */
    fun getBinding(): FragmentMainBinding? = if (::binding.isInitialized) binding else null

    private var parentActivity: Activity? = null
    private var isStreaming = false
    private var lastToggleTime: Long = 0
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var frameQuality = 80
    private val analysisExecutor = Executors.newSingleThreadScheduledExecutor()

    /**
     * Shared by every instance of this fragment and kept after the view is destroyed; closeCamera
     * clears cameraControl, cameraInfo and cameraSelector.
     */
    companion object STATE {
        var cameraControl: CameraControl? = null
        var cameraInfo: CameraInfo? = null
        var cameraSelector: CameraSelector? = null
        /** The selector the camera was last bound with. */
        var activeCameraSelector: CameraSelector? = null
        /** Target rotation of the frames on tablets (AppState.isTablet), a Surface.ROTATION_ value. */
        var rotation = Surface.ROTATION_90
        /** Target rotation of the frames on phones; ImageSender scales by it too. */
        var rotationOffset = 0
        /** True starts the camera and the streaming service, false stops them (see observeChecked). */
        var checkedLiveData: MutableLiveData<Boolean>? = null
        private var streamingFlag = false

        fun setStreamingFlag(value: Boolean) {
            streamingFlag = value
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentMainBinding.inflate(inflater, container, false)
        parentActivity = activity
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupClickListeners()
        observeChecked()
        // Set before showStreamInfo, so its isStreaming branch is taken here; the user id branch
        // runs only when isStreaming is false.
        isStreaming = true
        if (!isCameraPermissionGranted()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraSettingsDialog()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
        showStreamInfo()
    }

    private fun showStreamInfo() {
        lifecycleScope.launch {
            var code = async { AppState.prefs.getString("password", "").toString() }.await()
            // Permission is checked first, so without camera permission both panels are hidden
            // whatever isStreaming holds.
            when {
                !isCameraPermissionGranted() -> withContext(DispatcherProvider.mainDispatcher) {
                    setSettingsVisibility(View.GONE)
                    setPreviewVisibility(View.GONE)
                }
                isStreaming -> withContext(DispatcherProvider.mainDispatcher) {
                    setSettingsVisibility(View.VISIBLE)
                    setPreviewVisibility(View.VISIBLE)
                    binding.codeText.text = code
                }
                else -> withContext(DispatcherProvider.mainDispatcher) {
                    setSettingsVisibility(View.VISIBLE)
                    setPreviewVisibility(View.VISIBLE)
                    binding.codeText.text = code
                    // Written to UserSession first, and the displayed value is then read back from
                    // there.
                    UserSession.userId = AppState.prefs.getString("user_id", "")
                    val userId = UserSession.userId
                    if (userId != null) {
                        binding.userIdText.setText(userId)
                    } else {
                        handleMissingUserId()
                    }
                }
            }
        }
    }

    private fun handleMissingUserId() {
        binding.userIdText.setText("")
    }

    private fun showCameraSettingsDialog() {
        // Declared before construction so onCancel can refer to the dialog; it is assigned before
        // any button can be pressed.
        var dialog: CustomDialog? = null
        dialog = CustomDialog(
            requireContext(),
            "WARNING!",
            "To have a problem-free streaming experience we need access to the camera",
            "OK",
            "Cancel",
            object : CustomDialog.ButtonListener {
                override fun onConfirm() {
                    SettingsNavigator.openAppDetails(requireContext())
                }
                override fun onCancel() {
                    dialog?.dismiss()
                }
            }
        )
        dialog.show()
    }

    private fun setSettingsVisibility(visibility: Int) {
        binding.userIdText.visibility = visibility
        binding.conSettings.visibility = visibility
    }

    private fun setPreviewVisibility(visibility: Int) {
        binding.previewIcon.visibility = visibility
        binding.codeText.visibility = visibility
    }

    private fun isCameraPermissionGranted() = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun checkAddressAndShowPassword(ipAddr: String) {
        lifecycleScope.launch {
            // Substring checks, so "null:8080" also counts as not found. There is no early return,
            // so the password is shown in every case.
            if (ipAddr.contains("null") || ipAddr.contains("0.0.0.0")) {
                withContext(DispatcherProvider.mainDispatcher) {
                    binding.ipAddressText.text = requireContext().getString(R.string.ip_not_found)
                }
            }
            val storedPassword = async { AppState.prefs.getString("password", "") }.await()
            withContext(DispatcherProvider.mainDispatcher) {
                binding.codeText.text = storedPassword
            }
        }
    }

    private fun setupClickListeners() {
        binding.streamSwitch.setOnCheckedChangeListener { button, isChecked ->
            // Without camera permission the switch stays off; a grant turns it on through
            // NavigationDrawer.onPermissionsGranted and the checked LiveData.
            if (isChecked && !isCameraPermissionGranted()) {
                button.isChecked = false
                (parentActivity as NavigationDrawer?)?.requestCameraPermission()
                return@setOnCheckedChangeListener
            }
            isStreaming = isChecked
            toggleCamera(isChecked)
            if (checkedLiveData?.value != isChecked) checkedLiveData?.value = isChecked
        }
        binding.previewIcon.setOnClickListener {
            isStreaming = false
            binding.root.setBackgroundResource(R.drawable.ic_main_bg)
            binding.streamSwitch.isChecked = false
            binding.previewIcon.visibility = View.GONE
        }
        binding.switchCameraButton.setOnClickListener {
            refreshStream()
        }
    }

    private fun refreshStream() {
        // Always uses the start path, so the switch camera button reruns the start visuals and
        // never stops the stream.
        toggleCamera(true)
    }

    fun startStreamMode() {
        lifecycleScope.launch {
            // The mode is set before the start path runs.
            AppState.setMode(1)
            refreshStream()
        }
    }

    private fun toggleCamera(start: Boolean) {
        lifecycleScope.launch {
            withContext(DispatcherProvider.mainDispatcher) {
                if (start) {
                    prepareStreamVisuals()
                } else {
                    stopStreamingAndUi()
                }
                // Reads isStreaming after the stop path has set it to false; the start path leaves
                // the value set by the caller.
                showPreviewStatus()
                refreshMainControls()
            }
        }
    }

    private fun prepareStreamVisuals() {
        binding.apply {
            // Disabled while streaming and enabled again by stopStreamingAndUi.
            switchCameraButton.isEnabled = false
            previewIcon.visibility = View.VISIBLE
            root.setBackgroundResource(R.drawable.ic_strict_bg)
        }
    }

    private fun showPreviewStatus() {
        Toast.makeText(
            requireContext(),
            "Preview Mode: ${if (isStreaming) "ON" else "OFF"}",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun refreshMainControls() {
        binding.switchCameraButton.apply {
            // Button visibility follows isStreaming: visible when true, gone when false.
            visibility = if (isStreaming) View.VISIBLE else View.GONE
        }
    }

    fun stopStreamingAndUi() {
        lastToggleTime = 0
        isStreaming = false
        binding.apply {
            previewIcon.visibility = View.GONE
            root.setBackgroundResource(R.drawable.ic_main_bg)
            switchCameraButton.isEnabled = true
        }
        closeCamera()
    }

    fun resetStream() {
        lifecycleScope.launch {
            withContext(DispatcherProvider.mainDispatcher) {
                (parentActivity as NavigationDrawer?)?.onStreamStopped()
                lastToggleTime = 0L
                binding.streamSwitch.isChecked = false
            }
            withContext(DispatcherProvider.mainDispatcher) {
                // Calling closeCamera twice has no further effect, since it only sets the three
                // references to null.
                closeCamera()
            }
        }
    }

    private fun closeCamera() {
        cameraControl = null
        cameraInfo = null
        cameraSelector = null
    }

    // Switch the torch on for the back camera when it has a flash unit that is off, otherwise off
    fun flashToggle() {
        lifecycleScope.launch {
            try {
                // With any of the three references null, for example after closeCamera, the torch
                // is left unchanged.
                if (cameraSelector != null && cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                    val info = cameraInfo
                    if (info != null) {
                        if (info.hasFlashUnit() && info.torchState.value == TorchState.OFF) {
                            cameraControl?.enableTorch(true)
                        } else {
                            cameraControl?.enableTorch(false)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged, and the torch keeps its current state.
                Log.d("TAG", "exception: " + e.localizedMessage)
            }
        }
    }

    fun setSwitchBackground(drawable: Drawable) {
        lifecycleScope.launch {
            withContext(DispatcherProvider.mainDispatcher) {
                binding.streamSwitch.background = drawable
            }
        }
    }

    // Encodes the frame, hands the bytes to the sender and then releases the frame
    fun sendFrame(image: Image, rotation: Int, imageProxy: ImageProxy) {
        lifecycleScope.launch {
            val quality = if (NavigationDrawer.getConnectionTypeValue() == 3) WebSocketsService.mobileDataFrameQuality else frameQuality
            val bytes = ImageSender.encodeImage(image, quality)
            ImageSender.sendDataToServer(bytes)
            imageProxy.close()
        }
    }


    /**
     * Creates the LiveData the switch, NavigationDrawer and the services write: true starts the
     * camera and the streaming service of the connection type, false stops both.
     */
    private fun observeChecked() {
        checkedLiveData = MutableLiveData()
        checkedLiveData?.observe(viewLifecycleOwner) { checked ->
            binding.streamSwitch.isChecked = checked
            AppState.setChecked(checked)
            if (!checked) {
                updateViewsForMode(0)
                stopBackgroundServices()
            } else if (NavigationDrawer.getConnectionTypeValue() == 3) {
                // The relay needs a user id first: NavigationDrawer then starts WebSocketsService
                // and calls onStreamEnabled, or re-enables the switch in its error dialog.
                binding.streamSwitch.isEnabled = false
                (parentActivity as NavigationDrawer?)?.refreshUserId()
            } else {
                AppState.setMode(1)
                updateViewsForMode(1)
                ContextCompat.startForegroundService(requireContext(), BackGroundService.getIntent(requireContext()))
                showServerAddress()
            }
        }
    }

    private fun showServerAddress() {
        val ip = if (NavigationDrawer.getConnectionTypeValue() == 1)
            IpCameraHttpServer.getWifiIpAddress(requireContext())
        else
            AppHelper.getLocalHotspotIp()
        val address = "$ip:${IpCameraHttpServer.serverPort}"
        binding.ipAddressText.text = "http://$address"
        checkAddressAndShowPassword(address)
    }

    /**
     * The relay user id arrived and WebSocketsService runs. Without a pairing token yet the QR
     * scanner opens first; NavigationDrawer restarts the preview when the user comes back from it.
     */
    fun onStreamEnabled() {
        binding.streamSwitch.isEnabled = true
        AppState.setMode(1)
        if (AppState.getToken() == null) {
            (parentActivity as NavigationDrawer?)?.showQrScanFragment()
        } else {
            updateViewsForMode(1)
        }
    }

    /** Mode 1 shows the stream and runs the camera; any other mode turns the camera off. */
    fun updateViewsForMode(mode: Int) {
        lifecycleScope.launch {
            binding.streamingView.visibility = if (mode == 1) View.VISIBLE else View.GONE
            binding.idleView.visibility = if (mode == 1) View.GONE else View.VISIBLE
            if (mode == 1) runCameraSetup() else stopPreview()
        }
    }

    fun isCameraRunning(): Boolean = camera != null

    private fun runCameraSetup() {
        if (!isCameraRunning()) startPreview()
    }

    fun resumeOrStartPreview() {
        resumePreview()
    }

    /** Toggles the camera on or off, as the relay's turncameraoff asks. */
    fun refreshCameraStatus() {
        AppState.setMode(if (isCameraRunning()) 0 else 1)
        updateViewsForMode(AppState.getMode())
    }

    /** AppHelper.rotateStream has stepped the rotation; binding again applies it. */
    fun rotatePreview() {
        startPreview()
    }

    /**
     * Binds Preview and ImageAnalysis with STATE.cameraSelector; each analysed frame goes to
     * sendFrame. Where ProcessCameraProvider has no camera (no device on this machine), the
     * camera stand-in is bound instead.
     */
    fun startPreview() {
        IpCameraHttpServer.fragmentRef = WeakReference(this)
        val context = context ?: return
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (view == null) return@addListener
            try {
                val provider = providerFuture.get()
                if (cameraSelector == null) cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                val selector = cameraSelector!!
                // Tablets turn the frames by rotation, phones by rotationOffset (AppHelper.rotateStream).
                val targetRotation = if (AppState.isTablet) rotation else rotationOffset
                val preview = Preview.Builder().setTargetRotation(targetRotation).build()
                preview.surfaceProvider = binding.root.findViewById<PreviewView>(R.id.previewView)?.surfaceProvider
                val analysis = ImageAnalysis.Builder()
                    .setTargetRotation(targetRotation)
                    .setOutputImageRotationEnabled(true)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { proxy ->
                    sendFrame(proxy.image!!, proxy.imageInfo.rotationDegrees, proxy)
                }
                frameQuality = AppState.prefs.getInt("video_quality_wifi", 80)
                provider.unbindAll()
                val bound = if (provider.hasCamera(selector))
                    provider.bindToLifecycle(viewLifecycleOwner, selector, preview, analysis)
                else
                    StandInCamera.bindToLifecycle(viewLifecycleOwner, selector, preview, analysis)
                cameraProvider = provider
                imageAnalysis = analysis
                camera = bound
                cameraControl = bound.cameraControl
                cameraInfo = bound.cameraInfo
                activeCameraSelector = selector
                val range = bound.cameraInfo.exposureState.exposureCompensationRange
                AppState.prefs.putInt("min_exposure_value", range.lower)
                AppState.prefs.putInt("max_exposure_value", range.upper)
            } catch (e: Exception) {
                Log.d("TAG", "startPreview: ${e.localizedMessage}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stopPreview() {
        lifecycleScope.launch {
            imageAnalysis?.clearAnalyzer()
            cameraProvider?.unbindAll()
            camera = null
        }
    }

    fun stopBackgroundServices() {
        val context = context?.applicationContext ?: return
        context.stopService(BackGroundService.getIntent(context))
        context.stopService(WebSocketsService.getIntent(context))
    }

    /** With no relay viewer logging in within two minutes, streaming stops. */
    fun scheduleIdleShutdown() {
        AppState.setTimeoutTask(
            analysisExecutor.schedule({ checkedLiveData?.postValue(false) }, 2, TimeUnit.MINUTES)
        )
    }

    fun setStatusIcon(@DrawableRes icon: Int) {
        binding.statusText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }

    fun releaseExecutor() {
        analysisExecutor.shutdown()
    }

    // Shows the hint view while the entered text is shorter than four characters
    class InputLengthWatcher(
        private val view: TextView,
        private val editText: EditText
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            view.visibility =
                if (editText.text.toString().length < 4) View.VISIBLE else View.GONE
        }

        override fun afterTextChanged(s: Editable) {
        }
    }


    private fun resumePreview() {
        AppState.setZoomButtonState(2)
        runCameraSetup()
    }

    private fun showStatusText(text: String) {
        binding.statusText.setText(text)
    }

    private fun showMessageText(text: String) {
        binding.messageText.setText(text)
    }


    private fun zoomIn() {
        if (camera != null) {
            try {
                val zoom = STATE.cameraInfo?.zoomState?.value?.linearZoom ?: 0f
                val newZoom = (zoom + 0.1f).coerceIn(0f, 1f)
                STATE.cameraControl?.setLinearZoom(newZoom)
            } catch (e: Exception) {
                Log.d("TAG", "exception: ${e.localizedMessage}")
            }
        }
    }

    private fun zoomOut() {
        if (camera != null) {
            try {
                val zoom = STATE.cameraInfo?.zoomState?.value?.linearZoom ?: 0f
                val newZoom = (zoom - 0.1f).coerceIn(0f, 1f)
                STATE.cameraControl?.setLinearZoom(newZoom)
            } catch (e: Exception) {
                Log.d("TAG", "exception: ${e.localizedMessage}")
            }
        }
    }
}
