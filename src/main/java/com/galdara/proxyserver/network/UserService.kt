package com.galdara.proxyserver.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UserService {
    /**
     * The relative path is appended to the base URL's path.
     */
    @POST("user")
    fun getUserId(@Body userRequest: UserRequest?): Call<UserResponse>?

    @POST("qrcode")
    fun sendData(@Body userInfo: SendUserInfo): Call<String>
}
