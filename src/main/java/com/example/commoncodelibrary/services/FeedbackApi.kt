/*
 * Retrofit interface that POSTs a FeedbackPojo as the request body to the relative path "android".
 */
package com.example.commoncodelibrary.services

import com.example.commoncodelibrary.model.FeedbackPojo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackApi {
    @POST("android")
    fun sendFeedback(
        @Body feedbackParameters: FeedbackPojo
    ): Call<FeedbackPojo>
}
