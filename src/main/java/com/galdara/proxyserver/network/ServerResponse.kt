package com.galdara.proxyserver.network

/**
 * Both fields are non-null, so a reply missing either key fails conversion and goes to onFailure.
 */
data class ServerResponse(
    val service: String,
    val uptime: String
)
