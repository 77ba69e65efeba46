/*
 * Builds the single Retrofit instance shared by the station services, created on first access to
 * the object.
 */
package com.norterix.tracmo.Station.services

import com.norterix.tracmo.constant.ApiConstants
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient{
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()

    private val httpClient : OkHttpClient = OkHttpClient.Builder().apply {
        addInterceptor(loggingInterceptor)
    }.build()

    /**
     * Gson maps the JSON bodies, and the RxJava2 adapter lets service methods return Observable;
     * Retrofit requires the base URL to end in a slash.
     */
    @JvmStatic
    val retrofit: Retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(ApiConstants.baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
}
