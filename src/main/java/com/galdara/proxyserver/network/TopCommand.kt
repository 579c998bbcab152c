package com.galdara.proxyserver.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * Moshi uses the generated TopCommandJsonAdapter for this class.
 */
@JsonClass(generateAdapter = true)
class TopCommand : Serializable {
    @Json(name = "channel_id")
    var channelId: String? = null

    @Json(name = "data")
    var data: String? = null

    /**
     * All fields are nullable; keys missing from the JSON leave them null.
     */
    @Json(name = "close")
    var close: Boolean? = null
}
