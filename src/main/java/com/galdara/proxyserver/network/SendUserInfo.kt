package com.galdara.proxyserver.network

import com.squareup.moshi.Json

class SendUserInfo(
    @Json(name = "username")
    var username: String,

    @Json(name = "password")
    var password: String,

    @Json(name = "uniqueId")
    var uniqueId:String
      )
