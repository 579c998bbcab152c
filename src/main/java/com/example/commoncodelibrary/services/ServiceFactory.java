package com.example.commoncodelibrary.services;

import T5.z_2;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.util.concurrent.TimeUnit;

import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.y_2;

public final class ServiceFactory {
    public static final ServiceFactory INSTANCE = new ServiceFactory();

    private static final Moshi moshi = new Moshi.Builder()
            .addLast(new KotlinJsonAdapterFactory())
            .build();

    private static final z_2 httpClient = new z_2.a_2()
            .J(false)
            .c(70L, TimeUnit.SECONDS)
            .K(70L, TimeUnit.SECONDS)
            .I(70L, TimeUnit.SECONDS)
            .b();

    private static final y_2 retrofit = new y_2.b_2()
            .c("http://services.vendor.example:1002/")
            .a(MoshiConverterFactory.create(moshi))
            .f(httpClient)
            .d();

    private ServiceFactory() {
    }

    public final Object createService(Class serviceClass) {
        return retrofit.b(serviceClass);
    }

}
