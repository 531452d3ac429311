/*
 * Sends a reset-login request and passes only the message from the response to the delegate. The
 * request runs on an io thread and its callbacks run on the main thread. Errors go to the shared
 * handler. A new call cancels any request still in flight, and nothing from the response is saved
 * locally.
 */
package com.quarivel.paperkarma.service.loginreset

import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.request.UpdateUserRequest
import com.quarivel.paperkarma.model.response.ResetLoginResponse
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class LoginResetService : LifeCycleAware {

    /*
        VARIABLES
     */

    private var delegate: PresentationDataDelegate? = null
    /**
     * Holds the request in flight; disposing it stops all of its callbacks.
     */
    private var subscription: Disposable? = null

    /*
        INTERFACE
     */

    fun resetLogin(request: UpdateUserRequest) {
        val api = UserAPI()

        // A second reset made while the first is in flight cancels the first, so only the newest
        // response reaches the delegate.
        subscription?.dispose()
        subscription = api.resetLogin(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<ResetLoginResponse>() {
                    // onLoaded follows onNext and marks the end of the request.
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    // The response is not kept, so one that arrives after detachDelegate has cleared the
                    // delegate is lost, and setDelegate replays nothing.
                    override fun onNext(data: ResetLoginResponse) {
                        delegate?.onDataReceived(data.message)
                    }

                    override fun onError(e: Throwable) {
                        // onLoaded is not sent after an error, since onComplete does not follow
                        // onError.
                        APIUtils.handleError(e, delegate)
                    }
                })
    }

    /*
        LIFECYCLE
     */

    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
    }

    override fun detachDelegate() {
        // A request in flight keeps running after this, and its callbacks then find a null
        // delegate.
        this.delegate = null
    }
}
