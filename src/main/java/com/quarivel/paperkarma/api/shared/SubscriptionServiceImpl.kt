/*
 * Builds the SubscriptionsService once, on first use of the object, the same way as PKApiImpl but
 * with GsonSubscriptionDateAdapter instead of GsonUTCDateAdapter for Date fields. The base URL is
 * the paperkarma.api.url system property or the default host.
 */
package com.quarivel.paperkarma.api.shared

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.quarivel.paperkarma.api.shared.gson.GsonSubscriptionDateAdapter
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date

object SubscriptionServiceImpl {
    private val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
    val subscriptionsService: SubscriptionsService

    init {
        // Kept local because only the converter factory needs it. Each service object has its own
        // OkHttpClient built from its own builder.
        val gson: Gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonSubscriptionDateAdapter()).create()

        subscriptionsService = Retrofit.Builder()
                .baseUrl(System.getProperty("paperkarma.api.url", "https://www.api-host.example"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient.build())
                .build()
                .create(SubscriptionsService::class.java)
    }
}
