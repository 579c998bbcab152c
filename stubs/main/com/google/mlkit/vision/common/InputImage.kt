// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): keeps the frame's luminance,
// which is all the ZXing-backed scanner stand-in reads.
package com.google.mlkit.vision.common

import android.graphics.PixelFormat
import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, internal val luminance: ByteArray) {
    companion object {
        /** YUV frames give their Y plane; RGBA_8888 frames are turned into luminance. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val lum = ByteArray(image.width * image.height)
            for (y in 0 until image.height) for (x in 0 until image.width) {
                val i = y * plane.rowStride + x * plane.pixelStride
                lum[y * image.width + x] = if (image.format == PixelFormat.RGBA_8888) {
                    val r = buffer.get(i).toInt() and 0xff
                    val g = buffer.get(i + 1).toInt() and 0xff
                    val b = buffer.get(i + 2).toInt() and 0xff
                    ((r * 299 + g * 587 + b * 114) / 1000).toByte()
                } else buffer.get(i)
            }
            return InputImage(image.width, image.height, lum)
        }
    }
}
