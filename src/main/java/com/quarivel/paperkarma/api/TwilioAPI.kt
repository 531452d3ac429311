/*
 * Requests a Twilio access token with a GET on a URL built from the base URL and the identity, and
 * returns the raw response body.
 */
package com.quarivel.paperkarma.api

import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.PKApiImpl
import com.quarivel.paperkarma.model.request.TwilioAccessTokenRequest
import com.quarivel.paperkarma.util.Constants
import io.reactivex.Observable
import okhttp3.ResponseBody

/**
 * Get twilio endpoints
 */
class TwilioAPI {
    fun getAccessToken(request: TwilioAccessTokenRequest): Observable<ResponseBody> {
        val headers = CommonHeaders.getAcceptHeaders()
        // For example, identity abc gives baseUrl followed by /accessToken?identity=abc, with the
        // identity concatenated as given.
        val url = Constants.baseUrl + "/accessToken?identity=" + request.identity
        return PKApiImpl.service.fetchUrl(url)
    }
}
