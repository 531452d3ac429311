/*
 * Wraps the address endpoints of the shared PKApiImpl service as RxJava Observables. Each method
 * first checks for a stored auth token. Without one it returns an Observable that errors with
 * WebServiceAuthError and makes no request. Otherwise it takes a header map from CommonHeaders,
 * puts the token under the access-token header, and passes the request's form data or id to the
 * service. The header set differs per call: form headers for create, form-urlencoded for delete,
 * accept headers for details and form-post headers for update.
 */
package com.quarivel.paperkarma.api

import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.PKApiImpl
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.exception.WebServiceAuthError
import com.quarivel.paperkarma.util.exception.WebServiceGenericError
import io.reactivex.Observable
import okhttp3.ResponseBody

class AddressAPI {
    fun createAddress(request: AddressRequest): Observable<AddressResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }

        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getFormHeaders()
        headers[Constants.accessTokenHeader] = token
        return PKApiImpl.service.createAddress(headers, request.formData())
    }

    fun deleteAddress(id: Int): Observable<ResponseBody> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }

        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getFormUrlEncodedHeaders()
        headers[Constants.accessTokenHeader] = token

        return PKApiImpl.service.deleteAddress(headers, id)
    }

    /**
     * Get details of a single address.
     */
    fun getAddressDetails(request: AddressRequest): Observable<AddressResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }

        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getAcceptHeaders()
        headers[Constants.accessTokenHeader] = token

        // addressId is forced non-null here, so a request without an id throws
        // NullPointerException when this method is called instead of returning an error Observable
        // as updateAddress does.
        return PKApiImpl.service.getAddress(headers, request.addressId!!)
    }

    /**
     * Update/save an address
     */
    fun updateAddress(request: AddressRequest): Observable<AddressResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }

        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getFormPostHeaders()
        headers[Constants.accessTokenHeader] = token

        // This id check runs after the auth check, so a missing token is reported as
        // WebServiceAuthError even when the id is also null.
        if (request.addressId == null) {
            return Observable.error(WebServiceGenericError())
        }

        return PKApiImpl.service.updateAddress(headers, request.addressId!!, request.formData())
    }
}
