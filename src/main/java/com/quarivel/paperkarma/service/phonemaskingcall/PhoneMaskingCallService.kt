/*
 * Fetches an access token for masked phone calls and hands it to the presentation delegate as
 * plain text. The request body is read on the main thread, and the token is kept in a field. A
 * delegate attached later gets the token replayed through setDelegate, in the same order as a live
 * request. Starting a new request cancels the one still pending. Failures go to
 * APIUtils.handleError and leave any earlier token in place.
 */
package com.quarivel.paperkarma.service.phonemaskingcall

import com.quarivel.paperkarma.api.TwilioAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.request.TwilioAccessTokenRequest
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class PhoneMaskingCallService : LifeCycleAware {

    private var subscription: Disposable? = null
    /**
     * Stays null until the first successful response, and each later success replaces it.
     */
    private var token: String? = null
    private var delegate: PresentationDataDelegate? = null

    /**
     * Replays a cached token to the new delegate, then calls onLoaded, the same order a finished
     * request uses.
     */
    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
        // Replays only a token that is already cached; a request still running when the delegate
        // attaches reports through the normal callbacks instead.
        if (token != null) {
            delegate.onDataReceived(token!!)
            this.delegate?.onLoaded()
        }
    }

    override fun detachDelegate() {
        //Clean up.
        this.delegate = null
    }

    fun requestAccessToken(accessTokenRequest: TwilioAccessTokenRequest) {
        val twilioAPI = TwilioAPI()
        // Drops a pending token request, so only the newest request can update the token or notify
        // the delegate.
        subscription?.dispose()
        subscription = twilioAPI.getAccessToken(accessTokenRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<ResponseBody>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: ResponseBody) {
                        // string() reads the whole body as text, so the body is read here and not
                        // again.
                        val accessToken = response.string()
                        delegate?.onDataReceived(accessToken)
                        // Cached even when no delegate is attached, so the next setDelegate can
                        // still deliver it.
                        token = accessToken
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }

                })
    }
}
