package common

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.galdara.R

/** The picture the web page shows when the broadcast has stopped: a data URI of a small SVG. */
class StopErrorImageProvider {
    fun getImage(context: Context): String {
        val title = TextUtils.htmlEncode(context.getString(R.string.turn_camera_off))
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\"><title>$title</title>" +
            "<circle cx=\"32\" cy=\"32\" r=\"30\" fill=\"#C62828\"/><rect x=\"14\" y=\"28\" width=\"36\" height=\"8\" fill=\"#FFFFFF\"/></svg>"
        return "data:image/svg+xml;base64," + Base64.encodeToString(svg.toByteArray(), Base64.NO_WRAP)
    }
}
