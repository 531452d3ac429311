/*
 * Sends unsubscribe requests to the shared PKApiImpl service: archiving, fetching details,
 * submitting a new one with a photo, and voting. Each method returns an Observable that errors
 * with WebServiceAuthError when no auth token is stored. Otherwise it attaches the token to a
 * header map chosen for that call. Booleans are sent as the strings 1 and 0, either as a form
 * field or inside a VoteRequest sent with JSON headers.
 */
package com.quarivel.paperkarma.api

import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.PKApiImpl
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.request.VoteRequest
import com.quarivel.paperkarma.model.response.UnsubscribeDetailsResponse
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.model.response.VoteResponse
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.exception.WebServiceAuthError
import io.reactivex.Observable
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Interface to the unsubscribe endpoints.
 */
class UnsubscribeAPI {

    fun setArchived(id: Int, archived: Boolean): Observable<UnsubscribeResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getFormPostHeaders()
        headers[Constants.accessTokenHeader] = token

        // For example, archived = true sends the map {unsubscribe[archived] to "1"}, and false
        // sends "0".
        val archivedFlag = if (archived) "1" else "0"
        return PKApiImpl.service.updateUnsubscribe(
            headers,
            id,
            mapOf("unsubscribe[archived]" to archivedFlag)
        )
    }

    fun getUnsubscribeDetails(id: Int): Observable<UnsubscribeDetailsResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getAcceptHeaders()
        headers[Constants.accessTokenHeader] = token

        return PKApiImpl.service.getUnsubscribeDetails(headers, id)
    }

    fun submitUnsubscribe(request: UnsubscribeUploadRequest): Observable<UnsubscribeResponse> {
        // Building the File does not read it; the file is opened only when OkHttp writes the
        // multipart body.
        val photo = File(request.imagePath)
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getAcceptUserAgentHeaders()
        headers[Constants.accessTokenHeader] = token

        // Each optional field is added only when non-null, so absent values are left out of the
        // form rather than sent empty. address_id is always included.
        val formData: HashMap<String, RequestBody> = HashMap()
        request.notes?.let {
            formData["unsubscribe[notes]"] = APIUtils.createFormBody(it)
        }
        request.mailerId?.let {
            formData["unsubscribe[mailer_id]"] = APIUtils.createFormBody(it.toString())
        }
        request.mailerName?.let {
            formData["unsubscribe[mailer_name]"] = APIUtils.createFormBody(it)
        }
        request.keycode?.let {
            formData["unsubscribe[keycode]"] = APIUtils.createFormBody(it)
        }
        request.keycodeCustomer?.let {
            formData["unsubscribe[keycode_customer]"] = APIUtils.createFormBody(it)
        }
        formData["unsubscribe[address_id]"] = APIUtils.createFormBody(request.addressId.toString())

        val requestFile = photo.asRequestBody("application/octet-stream; charset=ISO-8859-1".toMediaTypeOrNull())

        // The upload filename comes from the current time in milliseconds, for example
        // 1234567890123.jpg, not from the file's own name.
        val photoName = System.currentTimeMillis().toString() + ".jpg"
        val body = MultipartBody.Part.createFormData("unsubscribe[photo]", photoName, requestFile)
        return PKApiImpl.service.createUnsubscribe(headers, formData, body)
    }

    fun sendVote(id: Int, vote: Boolean): Observable<VoteResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getJsonHeaders()
        headers[Constants.accessTokenHeader] = token

        // For example, vote = true becomes VoteRequest("1"), and false becomes VoteRequest("0").
        val good = if (vote) "1" else "0"
        val voteRequest = VoteRequest(good)

        return PKApiImpl.service.voteUnsubscribe(headers, id, voteRequest)
    }
}
