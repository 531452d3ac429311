/*
 * Creates the single PKService lazily, on first access to the object. A Gson with
 * GsonUTCDateAdapter for Date fields decodes replies, RxJava2 wraps calls in Observables, and the
 * base URL is the paperkarma.api.url system property or the default host.
 */
package com.quarivel.paperkarma.api.shared

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.quarivel.paperkarma.api.shared.gson.GsonUTCDateAdapter
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date

object PKApiImpl {
    private val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
    /**
     * Set only in init. Relative endpoint paths resolve against the base URL, so a custom URL with
     * a path needs a trailing slash.
     */
    val service: PKService
    private val gson: Gson

    init {
        gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()

        service = Retrofit.Builder()
                .baseUrl(System.getProperty("paperkarma.api.url", "https://www.api-host.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
                .create(PKService::class.java)
    }
}
