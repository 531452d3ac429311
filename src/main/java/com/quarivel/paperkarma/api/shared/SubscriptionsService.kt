/*
 * Declares two subscription calls on the shared base URL: a form-encoded POST to
 * subscriptionservice/client and a GET of the current status. Each emits its parsed reply once
 * through an Observable when subscribed.
 */
package com.quarivel.paperkarma.api.shared

import com.quarivel.paperkarma.model.response.SubscriptionResponse
import com.quarivel.paperkarma.model.response.SubscriptionStatusResponse
import io.reactivex.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface SubscriptionsService {
    @FormUrlEncoded
    @POST("subscriptionservice/client")
    fun createSubscription(@HeaderMap headers: Map<String, String>,
                       @FieldMap params: Map<String, String>): Observable<SubscriptionResponse>

    @GET("subscriptionservice/get_subscription_status")
    fun getSubscriptionStatus(@HeaderMap headers: Map<String, String>): Observable<SubscriptionStatusResponse>
}
