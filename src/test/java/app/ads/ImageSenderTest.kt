package app.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import app.ads.AppState.INSTANCE as AppState
import app.camera.ui.StreamFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.galdara.stubs.HostApp
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer

/** The frame rules of ImageSender.encodeImage: mirroring, scaling by rotation offset, JPEG quality. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp::class)
class ImageSenderTest {

    /**
     * A single-plane RGBA_8888 frame as the camera hands it over (laid out as the platform's Bitmap
     * holds ARGB_8888): left half red, right half blue.
     */
    private fun frame(w: Int = 200, h: Int = 100): Image {
        val pixels = IntArray(w * h) { if (it % w < w / 2) Color.RED else Color.BLUE }
        val bytes = ByteBuffer.allocateDirect(w * h * 4)
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(bytes)
        bytes.rewind()
        val plane = object : Image.Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = bytes
        }
        return object : Image() {
            override fun getFormat() = PixelFormat.RGBA_8888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
    }

    private fun encode(quality: Int = 90): ByteArray = runBlocking { ImageSender.encodeImage(frame(), quality) }

    private fun decode(quality: Int = 90): Bitmap = encode(quality).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun Bitmap.isRed(x: Int, y: Int) = getPixel(x, y).let { Color.red(it) > 200 && Color.blue(it) < 60 }
    private fun Bitmap.isBlue(x: Int, y: Int) = getPixel(x, y).let { Color.blue(it) > 200 && Color.red(it) < 60 }

    @After
    fun reset() {
        StreamFragment.cameraSelector = null
        StreamFragment.rotationOffset = 0
        AppState.setTablet(false)
    }

    @Test
    fun backCameraFrameIsScaledToPortraitAndNotMirrored() {
        StreamFragment.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        val bitmap = decode()
        assertEquals(420 to 640, bitmap.width to bitmap.height)
        assertTrue(bitmap.isRed(50, 320) && bitmap.isBlue(370, 320))
    }

    @Test
    fun frontCameraFrameIsMirrored() {
        StreamFragment.cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
        val bitmap = decode()
        assertTrue(bitmap.isBlue(50, 320) && bitmap.isRed(370, 320))
    }

    @Test
    fun rotationOffsetPicksLandscapeOrPortraitSize() {
        for ((offset, size) in listOf(0 to (420 to 640), 1 to (640 to 420), 2 to (420 to 640), 3 to (640 to 420))) {
            StreamFragment.rotationOffset = offset
            val bitmap = decode()
            assertEquals("offset $offset", size, bitmap.width to bitmap.height)
        }
    }

    @Test
    fun tabletFrameKeepsItsSize() {
        AppState.setTablet(true)
        val bitmap = decode()
        assertEquals(200 to 100, bitmap.width to bitmap.height)
    }

    @Test
    fun qualityIsTheJpegQuality() {
        assertTrue(encode(10).size < encode(95).size)
    }
}
