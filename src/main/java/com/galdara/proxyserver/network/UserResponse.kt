package com.galdara.proxyserver.network

/**
 * Both fields are nullable, so keys missing from the reply leave them null.
 */
class UserResponse {
    var message: String? = null
    var username: String? = null
}
