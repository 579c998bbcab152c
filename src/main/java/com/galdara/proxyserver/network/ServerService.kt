package com.galdara.proxyserver.network

import retrofit2.Call
import retrofit2.http.POST

interface ServerService {
    /**
     * The leading slash makes this path replace the base URL's path instead of being appended to
     * it.
     */
    @POST("/wcapi/isServiceRunning/")
    fun checkServerIsRunningOrNot():Call<ServerResponse>
}
