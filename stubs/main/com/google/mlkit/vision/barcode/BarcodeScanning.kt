// Stand-in for ML Kit's barcode scanner (com.google.mlkit:barcode-scanning), whose native decoder the
// JVM host can't load: the decoding is handed to ZXing core. Only the members the app calls.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScannerOptions private constructor(internal val formats: List<BarcodeFormat>) {
    class Builder {
        private var formats = listOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = listOf(format) + moreFormats.toList()
            return this
        }

        fun build() = BarcodeScannerOptions(formats.mapNotNull {
            if (it == Barcode.FORMAT_QR_CODE) BarcodeFormat.QR_CODE else null
        })
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /** Decodes at once; the task's listeners run on the main thread. Nothing found gives an empty list. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to options.formats, DecodeHintType.TRY_HARDER to true)
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
        Tasks.forResult(listOf(Barcode(result.text)))
    } catch (e: ReaderException) {
        Tasks.forResult(emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
