/*
 * Uploads a photo file to the Horus service as a multipart part named photo and returns the
 * resulting HorusGroup. Unlike the token-checking API classes, it sends the request even with no
 * auth token and adds the token header only when one is present.
 */
package com.quarivel.paperkarma.api

import android.text.TextUtils
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.HorusImpl
import com.quarivel.paperkarma.model.HorusGroup
import com.quarivel.paperkarma.model.request.HorusUploadRequest
import com.quarivel.paperkarma.util.Constants
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Interface to the Horus photo upload API.
 */
class HorusAPI {
    /**
     * Upload a photo to Horus.
     */
    fun uploadPhoto(request: HorusUploadRequest): Observable<HorusGroup> {
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getAcceptUserAgentHeaders()
        // An empty token leaves the header out instead of failing with WebServiceAuthError.
        if (!TextUtils.isEmpty(token)) {
            headers[Constants.accessTokenHeader] = token
        }

        val photo = request.file
        // A null file produces an Observable that errors with a plain Throwable, and nothing is
        // sent.
        if (photo != null) {
            val requestFile = photo.asRequestBody("application/octet-stream; charset=ISO-8859-1".toMediaTypeOrNull())
            // The file's own name is sent as the part's filename.
            val body = MultipartBody.Part.createFormData("photo", photo.name, requestFile)
            return HorusImpl.horusService.matchPhoto(headers, body)
        }

        return Observable.error(Throwable("unable to read photo"))
    }

}
