/*
 * Gives the API layer its shared helpers: the names of two request headers, wrapping a plain
 * string as a multipart form part, reading the stored access token, and turning a failed request's
 * Throwable into one of two error types for a presentation delegate. Everything sits in a
 * companion object, so callers need no instance and no state is kept between calls.
 */
package com.quarivel.paperkarma.api.shared

import android.content.Context
import android.text.TextUtils
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.exception.WebServiceAuthError
import com.quarivel.paperkarma.util.exception.WebServiceGenericError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.HttpException

class APIUtils {
    companion object {
        private const val ifModifiedSinceHeader = "If-Modified-Since"
        private const val lastShareTimestampHeader = "X-LAST-SHARE-TIMESTAMP"

        fun getIfModifiedSinceHeader(): String {
            return ifModifiedSinceHeader
        }

        fun getLastShareTimestampHeader(): String {
            return lastShareTimestampHeader
        }

        fun createFormBody(value: String): RequestBody {
            return RequestBody.create(MultipartBody.FORM, value)
        }

        /**
         * An HTTP 401, or the WebServiceAuthError the API classes give when no token is stored, maps
         * to WebServiceAuthError; any other status, network failure or exception becomes
         * WebServiceGenericError. A null delegate drops the error.
         */
        fun handleError(e: Throwable, delegate: PresentationDataDelegate?) {
            if (e is WebServiceAuthError) {
                delegate?.onError(e)
                return
            }
            if (e is HttpException) {
                if (e.response()?.code() == 401) {
                    delegate?.onError(WebServiceAuthError())
                    return
                }
            }

            delegate?.onError(WebServiceGenericError())
        }

        /**
         * False when the key is absent, because getAuthToken then returns the empty default.
         */
        fun hasAuthToken(): Boolean {
            return !TextUtils.isEmpty(getAuthToken())
        }

        /**
         * Reads the app's private preferences on every call, so a token saved or cleared elsewhere
         * is seen by the next call.
         */
        fun getAuthToken(): String {
            return PaperKarmaApplication.getAppContext().getSharedPreferences(PKPrefs.getPrefsName(), Context.MODE_PRIVATE).getString(Constants.accessTokenHeader, "")!!
        }
    }
}
