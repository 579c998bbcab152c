/*
 * Turns camera frames into JPEG bytes off the main thread and forwards the bytes to a sender
 * chosen by the connection type. encodeImage reads StreamFragment.STATE (the camera selector and
 * rotationOffset) and AppState.isTablet on every call. Changes made by AppHelper.rotateStream
 * therefore alter the output size from the next frame on. The image passed in is closed inside
 * encodeImage, so callers must not touch it afterwards.
 */
package app.ads

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.util.Log

import app.ads.AppState.INSTANCE as AppState
import app.camera.ui.StreamFragment

import com.galdara.screens.NavigationDrawer
import com.galdara.service.BackGroundService
import com.galdara.service.WebSocketsService

import androidx.camera.core.CameraSelector

import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider

import io.sentry.android.core.SentryLogcatAdapter

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.withContext

object ImageSender {
    /**
     * Treats plane 0 as packed 4-byte pixels and copies it straight into an ARGB_8888 bitmap. It
     * returns the JPEG bytes, or an empty array when a RuntimeException occurs, and the image is
     * closed on both paths.
     */
    suspend fun encodeImage(image: Image, quality: Int) =
        withContext(DispatcherProvider.ioDispatcher) {

            return@withContext try {
                val planes = image.planes
                val buffer = planes[0].buffer

                val pixelStride = planes[0].pixelStride
                val rowStride = planes[0].rowStride

                val width = image.width
                val height = image.height
                // Row stride may include padding, making a buffer row wider than the image
                val widthPadding: Int = rowStride / pixelStride
                var bitmap: Bitmap

                val matrix = Matrix()
                // A scale of -1 on x flips the frame horizontally, and it is applied only for the
                // front camera.
                matrix.postScale(
                    -1f,
                    1f
                )

                if (widthPadding > width) {
                    bitmap =
                        Bitmap.createBitmap(widthPadding, height, Bitmap.Config.ARGB_8888)
                    // The buffer is copied into a bitmap as wide as a padded row, so the byte
                    // counts line up row for row.
                    bitmap.copyPixelsFromBuffer(buffer)
                    // Crops back to the visible width, dropping the padding columns on the right.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                } else {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    bitmap.copyPixelsFromBuffer(buffer)
                }

                // Mirror the frame for this camera
                if (StreamFragment.STATE.cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA)
                    bitmap = Bitmap.createBitmap(
                        bitmap, 0, 0,
                        width, height, matrix, true
                    )

                // Rotation offsets 1 and 3 give a 640x420 frame, and 0 and 2 give 420x640. No
                // scaling happens while AppState.isTablet is set.
                if (!AppState.isTablet) {
                    bitmap = if (StreamFragment.STATE.rotationOffset == 1 ||
                        StreamFragment.STATE.rotationOffset == 3
                    )
                        // The frame is stretched to a fixed size without keeping its aspect ratio,
                        // and false selects unfiltered scaling.
                        Bitmap.createScaledBitmap(
                            bitmap,
                            640,
                            420,
                            false
                        )
                    else
                        Bitmap.createScaledBitmap(
                            bitmap,
                            420,
                            640,
                            false
                        )
                }

                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        quality,
                        byteArrayOutputStream
                    )
                    // The bitmap is recycled and the image closed once compression has written the
                    // bytes, so neither can be reused after this call returns.
                    bitmap.recycle()
                    image.close()
                    return@withContext byteArrayOutputStream.toByteArray()
                }
            } catch (e: RuntimeException) {
                // Only RuntimeException is caught here, and it is logged. Other exceptions
                // propagate, and the image is not closed by this catch.
                SentryLogcatAdapter.d("ImageFramesUtils", "rgbaToBitmap: e = ${e.localizedMessage}")
                image.close()
                return@withContext byteArrayOf()
            }
        }

    suspend fun sendDataToServer(data: ByteArray) {
        // Only a NullPointerException from either sender is caught and logged. Every other
        // exception reaches the caller.
        try {
            // Mode 3 sends through the proxy server, any other through the HTTP server
            if (NavigationDrawer.getConnectionTypeValue() == 3)
                com.galdara.service.WebSocketsService.sendDataOnProxyServer(data)
            else
                BackGroundService.sendDataOnHttpServer(data)
        } catch (e: NullPointerException) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
        }
    }
}
