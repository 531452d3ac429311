/*
 * Declares the photo-matching call: one multipart POST to the relative path horus/matches/photo,
 * whose JSON reply Gson maps to a HorusGroup emitted once through an Observable.
 */
package com.quarivel.paperkarma.api.shared

import com.quarivel.paperkarma.model.HorusGroup
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface Horus {

    @Multipart
    @POST("horus/matches/photo")
    fun matchPhoto(@HeaderMap headers: Map<String, String>,
                   @Part photo: MultipartBody.Part): Observable<HorusGroup>
}
