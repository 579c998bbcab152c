/*
 * Stamps a small filled box with the white bold text "Ad" onto the top-left corner of any image
 * set by resource ID. Decoding and box drawing run on the IO dispatcher. Only the text draw and
 * the bitmap assignment switch to the main dispatcher, so the image appears some time after
 * setImageResource returns.
 */
package com.example.commoncodelibrary.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.example.commoncodelibrary.R.color as ResourceIds
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdImageView(context: Context?, attrs: AttributeSet?) : AppCompatImageView(context!!, attrs) {

    /**
     * Only this resource overload is replaced, so images set as bitmaps or drawables show without
     * the label.
     */
    override fun setImageResource(resId: Int) {
        CoroutineScope(DispatcherProvider.ioDispatcher).launch {
            val bitmap = BitmapFactory.decodeResource(resources, resId)
            // Falls back to ARGB_8888 when the decoded bitmap reports no config.
            val config: Bitmap.Config = bitmap.config ?: Bitmap.Config.ARGB_8888
            // Drawing happens on this bitmap from createBitmap, which is mutable, so a Canvas can
            // paint the label onto it.
            val bitmapCopy: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, config)
            val canvas = Canvas(bitmapCopy)
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null)

            val boxColor = ContextCompat.getColor(context, ResourceIds.adViewColor)
            val boxPaint = Paint().apply { color = boxColor }
            val path = Path()
            val rect: RectF
            boxPaint.style = Paint.Style.FILL

            val dm = Resources.getSystem().displayMetrics
            // 8dp is converted to whole pixels; at density 2.0 this gives 16, so rectSize is 26
            // and the box spans 24 by 26 pixels.
            val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

            val rectSize = 10f + textSize

            // Label box: 1.5 times the text size wide, 10px taller than the text size
            rect = RectF(0f, 0f, textSize * 1.5f, rectSize)
            path.addRect(rect, Path.Direction.CCW)

            canvas.drawPath(path, boxPaint)
            val textPaint = Paint().apply {
                color = Color.WHITE
                style = Paint.Style.FILL
                this.textSize = textSize.toFloat()
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            withContext(DispatcherProvider.mainDispatcher) {
                // The baseline sits at y = textSize inside the taller box, and x is the system
                // density plus 0.5, for example 2.5 pixels at density 2.0.
                canvas.drawText("Ad", dm.density + 0.5f, textSize.toFloat(), textPaint)
                setImageBitmap(bitmapCopy)
            }
        }
    }
}
