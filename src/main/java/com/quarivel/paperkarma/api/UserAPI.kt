/*
 * Calls the user endpoints of PKApiImpl and returns each reply as an Observable. Login, signup and
 * login reset send form data with form headers and carry no token. Polling and updating need a
 * stored auth token; without one they return an Observable that errors with WebServiceAuthError.
 * Polling also adds conditional headers built from stored preferences.
 */
package com.quarivel.paperkarma.api

import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.PKApiImpl
import com.quarivel.paperkarma.model.request.LoginRequest
import com.quarivel.paperkarma.model.request.SignupRequest
import com.quarivel.paperkarma.model.request.UpdateUserRequest
import com.quarivel.paperkarma.model.response.PollResponse
import com.quarivel.paperkarma.model.response.ResetLoginResponse
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.DateHelper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.exception.WebServiceAuthError
import io.reactivex.Observable

/**
 * Interface to the user endpoints.
 */
class UserAPI {

    fun login(request: LoginRequest): Observable<UserResponse> {
        val headers = CommonHeaders.getFormHeaders()
        return PKApiImpl.service.loginUser(headers, request.formData())
    }

    fun getPolls(): Observable<PollResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getAcceptHeaders()
        headers[Constants.accessTokenHeader] = token

        // The header name comes from APIUtils rather than a literal. Its value is the last fetch
        // time from PKPrefs, formatted by DateHelper, so the server can judge what changed since
        // then.
        val ifModifiedSinceToken = APIUtils.getIfModifiedSinceHeader()

        // Set the If-Modified-Since header
        val lastSync = DateHelper.dateFormatter.format(PKPrefs.getFetchedSince())
        headers[ifModifiedSinceToken] = lastSync

        // Set the last share timestamp header
        val lastShareTimeStampToken = APIUtils.getLastShareTimestampHeader()
        // This value is fixed at "0" on every call, whatever share has happened.
        headers[lastShareTimeStampToken] = 0.toString()

        return PKApiImpl.service.getPoll(headers)
    }

    /**
     * Uses formDataResetLogin rather than formData, so the same request type sends a different
     * field set than updateUser, and no token is attached.
     */
    fun resetLogin(request: UpdateUserRequest): Observable<ResetLoginResponse> {
        val headers = CommonHeaders.getFormHeaders()
        return PKApiImpl.service.resetLogin(headers, request.formDataResetLogin())
    }

    /**
     * Create a new user.
     */
    fun signup(request: SignupRequest): Observable<UserResponse> {
        val headers = CommonHeaders.getFormHeaders()
        return PKApiImpl.service.createUser(headers, request.formData())
    }

    /**
     * Update an existing user.
     */
    fun updateUser(request: UpdateUserRequest): Observable<UserResponse> {
        if (!APIUtils.hasAuthToken()) {
            return Observable.error(WebServiceAuthError())
        }
        val token = APIUtils.getAuthToken()
        val headers = CommonHeaders.getFormPostHeaders()
        headers[Constants.accessTokenHeader] = token
        return PKApiImpl.service.updateUser(headers, request.formData())
    }

}
