package com.galdara.proxyserver.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object ServiceBuilder {
    /**
     * The path here is ignored for ServerService, whose endpoint path starts with a slash.
     */
    private val API_BASE_URL = System.getProperty("galdara.service.url", "https://service-host.example") + "/wcapi/isServiceRunning/"
    private val httpClient = OkHttpClient.Builder()
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val builder: Retrofit.Builder = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .addConverterFactory(MoshiConverterFactory.create(moshi))

    fun <T> buildService(service: Class<T>): T {
        // Retries are off here, and no RetryInterceptor is added, so each request is tried once.
        httpClient.retryOnConnectionFailure(false)
        httpClient.connectTimeout(70, TimeUnit.SECONDS)
        httpClient.writeTimeout(70, TimeUnit.SECONDS)
        httpClient.readTimeout(70, TimeUnit.SECONDS)
        val client: OkHttpClient = httpClient.build()
        // Every call builds a new client and Retrofit instance from the shared builders.
        builder.client(client)
        val retrofit: Retrofit = builder.build()
        return retrofit.create(service)
    }
}
