package com.galdara.proxyserver.network

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object ServiceGenerator {
    private val API_BASE_URL = System.getProperty("galdara.service.url", "https://service-host.example") + "/wcapi/"

    // Three attempts per call, with non-2xx answers retried as well as exceptions.
    private val httpClient = OkHttpClient.Builder().addInterceptor(RetryInterceptor(3))


    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val builder = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .addConverterFactory(MoshiConverterFactory.create(moshi))

    /**
     * Returns null if serviceClass is null: the !! throws inside the try and is logged.
     */
    fun <S> createService(serviceClass: Class<S>?): S? {

        return try {
            // Connection retries are off so retries come only from RetryInterceptor.
            httpClient.retryOnConnectionFailure(false)
            httpClient.connectTimeout(90, TimeUnit.SECONDS)
            httpClient.writeTimeout(90, TimeUnit.SECONDS)
            httpClient.readTimeout(90, TimeUnit.SECONDS)
            builder.client(httpClient.build())
            val retrofit = builder.build()

            retrofit.create(serviceClass!!)
        } catch (e: java.lang.Exception) {
            Log.d("TAG", "exception: ${e.localizedMessage}")
            null
        }

    }
}
