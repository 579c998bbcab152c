package com.galdara.proxyserver.network

class UserRequest(
    var androidId: String
)
