/*
 * Builds one shared Retrofit instance when the class loads. It uses a Moshi converter and an
 * OkHttp client with 70-second connect, write and read timeouts. createService returns
 * Retrofit-generated implementations of service interfaces, and all of them share that client,
 * converter and base URL. The base URL property is read once, at class load, so setting it later
 * has no effect.
 */
package com.example.commoncodelibrary.services;

import okhttp3.OkHttpClient;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.util.concurrent.TimeUnit;

import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.Retrofit;

public final class ServiceFactory {
    public static final ServiceFactory INSTANCE = new ServiceFactory();

    /**
     * addLast places the Kotlin reflection adapter after Moshi's built-in adapters, so those are
     * consulted first.
     */
    private static final Moshi moshi = new Moshi.Builder()
            .addLast(new KotlinJsonAdapterFactory())
            .build();

    /**
     * With retryOnConnectionFailure(false), a failed connection reaches the caller as an error
     * instead of being retried silently by OkHttp.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(70L, TimeUnit.SECONDS)
            .writeTimeout(70L, TimeUnit.SECONDS)
            .readTimeout(70L, TimeUnit.SECONDS)
            .build();

    // The system property "galdara.feedback.url" points the feedback service elsewhere (e.g. a local stand-in).
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("galdara.feedback.url", "http://services.vendor.example:1002/"))
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(httpClient)
            .build();

    private ServiceFactory() {
    }

    /**
     * serviceClass must be a Retrofit-annotated interface; Retrofit.create rejects a class that is
     * not an interface with IllegalArgumentException.
     */
    public final <T> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

}
