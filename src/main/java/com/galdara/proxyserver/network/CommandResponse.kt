/*
 * Models a command message as a command name plus optional headers, parameters and body objects,
 * all null until set. Each class is annotated so that Moshi reads and writes it through the
 * matching JsonAdapter class in this package.
 */
package com.galdara.proxyserver.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
class CommandResponse : Serializable {
    @JsonClass(generateAdapter = true)
    class Headers {
        @Json(name = "password")
        var password: String? = null
    }

    @JsonClass(generateAdapter = true)
    class Parameters {
        @Json(name = "value")
        var value = 0
        @Json(name = "channel_id")
        var channel_id: String? = null
    }

    @JsonClass(generateAdapter = true)
    class Body {
        var password: String? = null
    }

    @Json(name = "command")
    var command: String? = null
    @Json(name = "headers")
    var headers: Headers? = null
    @Json(name = "parameters")
    var parameters: Parameters? = null
    @Json(name = "body")
    var body: Body? = null
}
