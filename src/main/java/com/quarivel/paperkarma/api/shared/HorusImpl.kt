/*
 * Builds the Horus service once, the first time the object is used. Gson uses GsonUTCDateAdapter
 * for Date fields, RxJava2 wraps calls as Observables, and the base URL is the paperkarma.api.url
 * system property or the default host.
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

object HorusImpl {
    private val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
    val horusService: Horus
    private val gson: Gson

    init {
        gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()

        // A custom base URL with a path must end in a slash, or Retrofit's baseUrl throws. The
        // client is built here, so later changes to the builder have no effect.
        horusService = Retrofit.Builder()
                .baseUrl(System.getProperty("paperkarma.api.url", "https://www.api-host.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
                .create(Horus::class.java)
    }
}
