package app.camera.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.Image
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.b0_2
import androidx.camera.core.n_2
import androidx.camera.core.s_2
import androidx.camera.core.t_2
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.example.commoncodelibrary.dialogs.CustomDialog
import com.example.commoncodelibrary.utils.DispatcherProvider
import com.example.commoncodelibrary.utils.SettingsNavigator
import com.galdara.R
import com.galdara.databinding.FragmentMainBinding
import com.galdara.screens.NavigationDrawer
import com.galdara.screens.UserSession
import app.ads.AppState
import app.ads.ImageSender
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
                    withContext(DispatcherProvider.ioDispatcher) {
                        binding.streamSwitch.isChecked = false
                    }
                }
            }
        }

    lateinit var binding: FragmentMainBinding

    private var parentActivity: Activity? = null
    private var isStreaming = false
    private var lastToggleTime: Long = 0

    /**
     * Shared by every instance of this fragment and kept after the view is destroyed; closeCamera
     * clears all three.
     */
    companion object {
        var cameraControl: n_2? = null
        var cameraInfo: s_2? = null
        var cameraSelector: t_2? = null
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
            var code = async { AppState.prefs.get("password", "").toString() }.await()
            // Permission is checked first, so without camera permission both panels are hidden
            // whatever isStreaming holds.
            when {
                !isCameraPermissionGranted() -> withContext(DispatcherProvider.ioDispatcher) {
                    setSettingsVisibility(View.GONE)
                    setPreviewVisibility(View.GONE)
                }
                isStreaming -> withContext(DispatcherProvider.ioDispatcher) {
                    setSettingsVisibility(View.VISIBLE)
                    setPreviewVisibility(View.VISIBLE)
                    binding.codeText.text = code
                }
                else -> withContext(DispatcherProvider.ioDispatcher) {
                    setSettingsVisibility(View.VISIBLE)
                    setPreviewVisibility(View.VISIBLE)
                    binding.codeText.text = code
                    // Written to UserSession first, and the displayed value is then read back from
                    // there.
                    UserSession.userId = AppState.prefs.get("user_id", "")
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
                    SettingsNavigator.openAppSettings(requireContext())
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

    fun checkServerAndStartStream(ipAddr: String) {
        lifecycleScope.launch {
            // Substring checks, so "null:8080" also counts as not found. There is no early return,
            // so the password is shown in every case.
            if (ipAddr.contains("null") || ipAddr.contains("0.0.0.0")) {
                withContext(DispatcherProvider.ioDispatcher) {
                    binding.ipAddressText.text = requireContext().getString(R.string.ip_not_found)
                }
            }
            val storedPassword = async { AppState.prefs.get("password", "") }.await()
            withContext(DispatcherProvider.ioDispatcher) {
                binding.codeText.text = storedPassword
            }
        }
    }

    private fun setupClickListeners() {
        binding.streamSwitch.setOnCheckedChangeListener { _, isChecked ->
            isStreaming = isChecked
            toggleCamera(isChecked)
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
            withContext(DispatcherProvider.ioDispatcher) {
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
            withContext(DispatcherProvider.ioDispatcher) {
                (parentActivity as NavigationDrawer?)?.onStreamStopped()
                lastToggleTime = 0L
                binding.streamSwitch.isChecked = false
            }
            withContext(DispatcherProvider.ioDispatcher) {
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
    fun updateFlash() {
        lifecycleScope.launch {
            try {
                // With any of the three references null, for example after closeCamera, the torch
                // is left unchanged.
                if (cameraSelector != null && cameraSelector == t_2.d) {
                    val info = cameraInfo
                    if (info != null) {
                        if (info.k() && info.c().e() == 0) {
                            cameraControl?.f(true)
                        } else {
                            cameraControl?.f(false)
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
            withContext(DispatcherProvider.ioDispatcher) {
                binding.streamSwitch.background = drawable
            }
        }
    }

    // Encodes the frame, hands the bytes to the sender and then releases the frame
    fun sendFrame(image: Image, rotation: Int, imageProxy: b0_2) {
        lifecycleScope.launch {
            val bytes = ImageSender.encode(image, rotation)
            ImageSender.send(bytes)
            imageProxy.close()
        }
    }
}
