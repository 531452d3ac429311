/*
 * Describes the main REST API for Retrofit. Each method maps to one relative path that is appended
 * to the base URL set in PKApiImpl. Every call except fetchUrl takes a caller-built header map.
 * Form endpoints send their fields URL-encoded, createUnsubscribe sends multipart parts, and
 * voteUnsubscribe sends a JSON body. Each Observable sends its request on subscription and emits
 * the parsed reply once. A non-2xx status instead produces an HttpException, which
 * APIUtils.handleError can map to an auth or generic error.
 */
package com.quarivel.paperkarma.api.shared

import com.quarivel.paperkarma.model.ManualCompanySearchMatch
import com.quarivel.paperkarma.model.request.VoteRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.model.response.PollResponse
import com.quarivel.paperkarma.model.response.ResetLoginResponse
import com.quarivel.paperkarma.model.response.UnsubscribeDetailsResponse
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.model.response.VoteResponse
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface PKService {
    @FormUrlEncoded
    @POST("login")
    fun loginUser(@HeaderMap headers: Map<String, String>,
                       @FieldMap params: Map<String, String>): Observable<UserResponse>

    @FormUrlEncoded
    @POST("login/reset")
    fun resetLogin(@HeaderMap headers: Map<String, String>,
                       @FieldMap params: Map<String, String>): Observable<ResetLoginResponse>

    @GET("user/poll")
    fun getPoll(@HeaderMap headers: Map<String, String>): Observable<PollResponse>

    @FormUrlEncoded
    @POST("user")
    fun createUser(@HeaderMap headers: Map<String, String>,
                   @FieldMap params: Map<String, String>): Observable<UserResponse>

    @FormUrlEncoded
    @PUT("user")
    fun updateUser(@HeaderMap headers: Map<String, String>,
                   @FieldMap params: Map<String, String>): Observable<UserResponse>

    @FormUrlEncoded
    @POST("addresses")
    fun createAddress(@HeaderMap headers: Map<String, String>,
                      @FieldMap params: Map<String, String>): Observable<AddressResponse>

    /**
     * The Int id fills the {id} segment, so 42 gives addresses/42.
     */
    @GET("addresses/{id}")
    fun getAddress(@HeaderMap headers: Map<String, String>,
                   @Path("id")addressId: Int): Observable<AddressResponse>

    @FormUrlEncoded
    @PUT("addresses/{id}")
    fun updateAddress(@HeaderMap headers: Map<String, String>,
                      @Path("id")addressId: Int,
                      @FieldMap params: Map<String, String>): Observable<AddressResponse>

    @DELETE("addresses/{id}")
    fun deleteAddress(@HeaderMap headers: Map<String, String>,
                      @Path("id")addressId: Int): Observable<ResponseBody>

    @Multipart
    @POST("unsubscribes")
    fun createUnsubscribe(@HeaderMap headers: Map<String, String>,
                          @PartMap params: HashMap<String, RequestBody>,
                          @Part photo: MultipartBody.Part): Observable<UnsubscribeResponse>

    @GET("unsubscribes/{id}")
    fun getUnsubscribeDetails(@HeaderMap headers: Map<String, String>,
                              @Path("id")unsubscribeId: Int): Observable<UnsubscribeDetailsResponse>

    @FormUrlEncoded
    @PUT("unsubscribes/{id}")
    fun updateUnsubscribe(@HeaderMap headers: Map<String, String>,
                   @Path("id")unsubscribeId: Int,
                   @FieldMap params: Map<String, String>): Observable<UnsubscribeResponse>

    /**
     * Not form-encoded: Gson serialises voteRequest as the JSON request body.
     */
    @POST("unsubscribes/{id}/vote")
    fun voteUnsubscribe(@HeaderMap headers: Map<String, String>,
                        @Path("id")unsubscribeId: Int,
                        @Body voteRequest: VoteRequest): Observable<VoteResponse>

                /**
                 * term is URL-encoded into the query, so acme gives
                 * hit/identify/autocomplete?term=acme, and the JSON array reply becomes the list.
                 */
                @GET("hit/identify/autocomplete")
                fun autocompleteCompany(@HeaderMap headers: Map<String, String>,
                                        @Query("term")term: String): Observable<List<ManualCompanySearchMatch>>

    /**
     * An absolute url replaces the base URL entirely. No header map is taken, so none of the
     * CommonHeaders entries are sent.
     */
    @GET
    fun fetchUrl(@Url url: String): Observable<ResponseBody>
}
