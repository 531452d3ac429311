/*
 * Logs a user in and keeps the result for replay. login sends the request on an io thread. On the
 * main thread, the access token goes to PKPrefs and the user goes to the repository before the
 * delegate is told, and then the response is stored in a field. setDelegate replays that stored
 * response, so a delegate attached after the call finished still sees it. Errors go to the shared
 * handler and are not kept.
 */
package com.quarivel.paperkarma.service.login

import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.request.LoginRequest
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class LoginService : LifeCycleAware {

    /*
        VARIABLES
     */

    private var delegate: PresentationDataDelegate? = null
    private var subscription: Disposable? = null
    /**
     * The last successful response. It stays set when a later login fails and is replaced by the
     * next successful one.
     */
    private var response: UserResponse? = null
    private val userRepository = UserRepository()

    /*
        INTERFACE
     */

    fun login(request: LoginRequest) {
        val api = UserAPI()

        // An earlier login still in flight is cancelled, so its response is neither saved nor
        // reported.
        subscription?.dispose()
        subscription = api.login(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<UserResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(data: UserResponse) {
                        // The token is saved before the user record and before the delegate hears
                        // of the login.
                        PKPrefs.setAuthToken(data.user.accessToken)
                        userRepository.saveUser(data.user)
                        delegate?.onDataReceived(data)
                        response = data
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }
                })
    }

    /*
        LIFECYCLE
     */

    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
        // Replays in the live order, onDataReceived then onLoaded. A response that arrived while
        // no delegate was set is delivered here.
        this.response?.let {
            this.delegate?.onDataReceived(it)
            this.delegate?.onLoaded()
        }
    }

    override fun detachDelegate() {
        // The stored response is kept, so a later setDelegate replays it.
        this.delegate = null
    }
}
