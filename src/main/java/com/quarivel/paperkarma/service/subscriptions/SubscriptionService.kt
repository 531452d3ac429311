/*
 * Talks to the subscription backend. sendUpdate posts a form-encoded subscription and only records
 * tracking events for the outcome. fetchStatus hands back a status stream that tracks each status
 * and saves it into PKPrefs as it is emitted. Both methods build their headers from a base header
 * map plus the access token from APIUtils. Only sendUpdate calls are held in the shared
 * CompositeDisposable, so dispose cancels those and nothing returned by fetchStatus.
 */
package com.quarivel.paperkarma.service.subscriptions

import android.util.Log

import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.SubscriptionServiceImpl
import com.quarivel.paperkarma.model.request.SubscriptionUpdateRequest
import com.quarivel.paperkarma.model.response.SubscriptionResponse
import com.quarivel.paperkarma.model.response.SubscriptionStatusResponse
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.subscriptions.tracking.SubscriptionsTracking
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.PKPrefs

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class SubscriptionService {
    private val disposables = CompositeDisposable()
    private val userRepository = UserRepository()
    private val tracking: SubscriptionsTracking = SubscriptionsTracking()

    /**
     * Cleans up the pending subscriptions
     */
    fun dispose() {
        // Unlike dispose, clear leaves the container usable, so sendUpdate can still be called
        // afterwards.
        disposables.clear()
    }

    fun reset() {}
    fun sendUpdate(request: SubscriptionUpdateRequest) {
        val headers = CommonHeaders.getFormHeaders()
        headers[Constants.accessTokenHeader] = APIUtils.getAuthToken()
        // The attempt is tracked before the request is made, so it is counted even when the call
        // later fails.
        tracking.trackSendingReceiptToBackend()
        // The request runs on the io scheduler and its callbacks run on the main thread. The
        // returned observer is kept so that dispose can cancel it.
        val subscriptionServiceIceAge = SubscriptionServiceImpl.subscriptionsService.createSubscription(headers, request.formData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<SubscriptionResponse>() {
                    override fun onComplete() {}
                    override fun onNext(data: SubscriptionResponse) {
                        tracking.trackBackendSuccess()
                    }

                    override fun onError(e: Throwable) {
                        tracking.trackBackendError()
                        Log.d("SubscriptionService", "error executing subscriptionservice call" + e.message)
                    }
                })
        disposables.add(subscriptionServiceIceAge)
    }

    /**
     * This method fetches the subscription status from the backend and stores it
     */
    fun fetchStatus(): Observable<SubscriptionStatusResponse> {
        val headers = CommonHeaders.getAcceptHeaders()
        headers[Constants.accessTokenHeader] = APIUtils.getAuthToken()
        // No schedulers are set and nothing is subscribed here, so the caller chooses the threads.
        // The tracking and saving side effects run within each subscription, once per emitted item
        // or error.
        return SubscriptionServiceImpl.subscriptionsService.getSubscriptionStatus(headers)
                .doOnNext { response: SubscriptionStatusResponse -> onStatusReceived(response) }
                .doOnError { e: Throwable -> onStatusError(e) }
    }

    private fun onStatusReceived(response: SubscriptionStatusResponse) {
        tracking.trackBackendStatusSuccess()
        PKPrefs.setSubscriptionStatus(response)
    }

    private fun onStatusError(e: Throwable) {
        tracking.trackBackendStatusError()
        Log.d("SubscriptionService", "error SubscriptionStatus call" + e.message)
    }
}
