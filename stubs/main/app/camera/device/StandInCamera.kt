// Stand-in for the phone's camera device (CameraX finds none on this host): bound when ProcessCameraProvider has no camera.
package app.camera.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Rational
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ExposureState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraConfigs
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Stands in for the phone's camera device, which these machines lack (CameraX's ProcessCameraProvider
 * finds no camera to bind under Robolectric). It is bound instead of ProcessCameraProvider.bindToLifecycle
 * when that has no camera for the selector, and then acts as the camera: while the owner is started it hands
 * a frame about ten times a second to the analyzer set on the bound ImageAnalysis (one at a time, as
 * STRATEGY_KEEP_ONLY_LATEST does), and keeps torch, linear zoom, exposure index and the selected lens as
 * state that its CameraControl changes and its CameraInfo reports.
 *
 * The picture it sees is the file named by the JVM system property `galdara.camera.picture` (PNG/JPEG),
 * else a generated 480x640 picture of four coloured quarters (red, green / blue, yellow): the picture as
 * seen in the device's natural orientation, turned to the analysis target rotation when output rotation
 * is enabled (sensor orientation 0). Frames are single-plane RGBA_8888 laid out as the platform's
 * ARGB_8888 Bitmap holds its pixels (RGBA on a phone), so copying one into a Bitmap gives the picture
 * back, as on a phone. Preview is not fed.
 */
object StandInCamera {
    private const val MAX_ZOOM = 4f
    private val exposureRange = Range(-4, 4)

    private val frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in camera").apply { isDaemon = true } }
    private var task: ScheduledFuture<*>? = null
    @Volatile private var analysis: ImageAnalysis? = null
    @Volatile private var owner: LifecycleOwner? = null
    @Volatile private var pending: Frame? = null
    @Volatile private var lens: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    @Volatile private var linearZoom = 0f
    @Volatile private var exposureIndex = 0
    private val torch = MutableLiveData(TorchState.OFF)
    private val zoom = MutableLiveData<ZoomState>(zoomState(0f))

    private var picturePath: String? = null
    private var pictureCache: Bitmap? = null

    /** The picture in front of the lens; read again when the setting names another file. */
    private val picture: Bitmap get() {
        val path = System.getProperty("galdara.camera.picture")
        if (pictureCache == null || path != picturePath) { picturePath = path; pictureCache = load(path) }
        return pictureCache!!
    }

    private fun load(path: String?): Bitmap =
        if (path != null) {
            File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            val w = 480
            val h = 640
            val colours = intArrayOf(0xFFE53935.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFFFDD835.toInt())
            val pixels = IntArray(w * h) { colours[(if (it % w < w / 2) 0 else 1) + (if (it / w < h / 2) 0 else 2)] }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        lens = selector
        analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        this.owner = owner
        task = frames.scheduleWithFixedDelay({
            try {
                deliverFrame()
            } catch (e: Exception) {
                Log.e("StandInCamera", "frame not delivered", e)
            }
        }, 0, 100, TimeUnit.MILLISECONDS)
        return camera
    }

    fun unbindAll() {
        task?.cancel(false)
        task = null
        analysis = null
        owner = null
        pending = null
        setLive(torch, TorchState.OFF)
    }

    private fun deliverFrame() {
        val useCase = analysis ?: return
        val state = owner?.lifecycle?.currentState ?: return
        if (state == Lifecycle.State.DESTROYED) return unbindAll()
        if (!state.isAtLeast(Lifecycle.State.STARTED) || pending != null) return
        // ImageAnalysis keeps the analyzer to itself; read what setAnalyzer stored.
        val analyzer = field(useCase, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: return
        val executor = field(useCase, "mSubscribedAnalyzerExecutor") as Executor? ?: return
        val degrees = relativeRotation(useCase.targetRotation)
        val frame = if (useCase.isOutputImageRotationEnabled) Frame(degrees, 0) else Frame(0, degrees)
        pending = frame
        executor.execute { analyzer.analyze(frame) }
    }

    private fun field(target: Any, name: String): Any? =
        ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(target)

    /** Degrees the picture must turn clockwise to be upright at this display rotation (sensor at 0). */
    private fun relativeRotation(surfaceRotation: Int): Int {
        val display = when (surfaceRotation) {
            Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0
        }
        return if (lens == CameraSelector.DEFAULT_FRONT_CAMERA) display else (360 - display) % 360
    }

    private fun <T> setLive(data: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }

    private fun zoomState(linear: Float) = object : ZoomState {
        override fun getZoomRatio() = 1f + linear * (MAX_ZOOM - 1f)
        override fun getMaxZoomRatio() = MAX_ZOOM
        override fun getMinZoomRatio() = 1f
        override fun getLinearZoom() = linear
    }

    private fun <V> done(value: V): ListenableFuture<V> = Futures.immediateFuture(value)
    private fun done(): ListenableFuture<Void> = Futures.immediateFuture<Void>(null)

    private val control = object : CameraControl {
        override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
            if (!info.hasFlashUnit()) return Futures.immediateFailedFuture(IllegalStateException("No flash unit"))
            setLive(this@StandInCamera.torch, if (torch) TorchState.ON else TorchState.OFF)
            return done()
        }

        override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> {
            this@StandInCamera.linearZoom = linearZoom.coerceIn(0f, 1f)
            setLive(zoom, zoomState(this@StandInCamera.linearZoom))
            return done()
        }

        override fun setZoomRatio(ratio: Float) = setLinearZoom((ratio - 1f) / (MAX_ZOOM - 1f))

        override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> {
            exposureIndex = value.coerceIn(exposureRange.lower, exposureRange.upper)
            return done(exposureIndex)
        }

        override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
            done(FocusMeteringResult.create(true))

        override fun cancelFocusAndMetering(): ListenableFuture<Void> = done()
    }

    private val info: CameraInfo = object : CameraInfo {
        private val cameraState = MutableLiveData(CameraState.create(CameraState.Type.OPEN))
        override fun getSensorRotationDegrees() = 0
        override fun getSensorRotationDegrees(relativeRotation: Int) = relativeRotation(relativeRotation)
        override fun hasFlashUnit() = lens == CameraSelector.DEFAULT_BACK_CAMERA
        override fun getTorchState(): LiveData<Int> = torch
        override fun getZoomState(): LiveData<ZoomState> = zoom
        override fun getExposureState() = object : ExposureState {
            override fun getExposureCompensationIndex() = exposureIndex
            override fun getExposureCompensationRange() = exposureRange
            override fun getExposureCompensationStep() = Rational(1, 2)
            override fun isExposureCompensationSupported() = true
        }
        override fun getCameraState(): LiveData<CameraState> = cameraState
        override fun getImplementationType() = CameraInfo.IMPLEMENTATION_TYPE_FAKE
        override fun getCameraSelector() = lens
        override fun getLensFacing() = lens.lensFacing ?: CameraSelector.LENS_FACING_UNKNOWN
    }

    private val camera = object : Camera {
        override fun getCameraControl() = control
        override fun getCameraInfo() = info
        override fun getExtendedConfig(): CameraConfig = CameraConfigs.defaultConfig()
    }

    /** One frame: the picture turned [turn] degrees clockwise, reporting [degrees] still to turn. */
    private class Frame(turn: Int, private val degrees: Int) : ImageProxy {
        private val w: Int
        private val h: Int
        private val bytes: ByteBuffer
        private var crop: Rect

        init {
            val turned = if (turn == 0) picture else
                Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, Matrix().apply { postRotate(turn.toFloat()) }, false)
            w = turned.width
            h = turned.height
            bytes = ByteBuffer.allocateDirect(w * h * 4)
            turned.copyPixelsToBuffer(bytes)
            bytes.rewind()
            crop = Rect(0, 0, w, h)
        }

        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = bytes
        }

        private val imageInfo = object : ImageInfo {
            private val timestamp = System.nanoTime()
            override fun getTagBundle() = TagBundle.emptyBundle()
            override fun getTimestamp() = timestamp
            override fun getRotationDegrees() = degrees
            override fun populateExifData(exifBuilder: ExifData.Builder) {
                exifBuilder.setOrientationDegrees(degrees)
            }
        }

        private val mediaImage = object : Image() {
            private val mediaPlane = object : Image.Plane() {
                override fun getRowStride() = plane.rowStride
                override fun getPixelStride() = plane.pixelStride
                override fun getBuffer() = bytes
            }
            override fun getFormat() = PixelFormat.RGBA_8888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = imageInfo.timestamp
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(mediaPlane)
            override fun close() {}
        }

        override fun close() {
            if (pending === this) pending = null
        }

        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, w, h)
        }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun getImageInfo() = imageInfo
        override fun getImage(): Image = mediaImage
    }
}
