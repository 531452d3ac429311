/*
 * Handles two registration steps: creating the account and adding an address. Both requests share
 * one subscription, so starting either one cancels whichever is still pending. A successful
 * sign-up stores the auth token and user, then caches the response for replay to a delegate that
 * attaches later. A new address is added to the stored user's list and made the default, but it is
 * not cached for replay. Each request runs on an io thread and reports on the main thread, and
 * failures go to APIUtils.handleError.
 */
package com.quarivel.paperkarma.service.register

import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.SignupRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RegisterService : LifeCycleAware {

    private val userRepository = UserRepository()
    private var subscription: Disposable? = null
    private var delegate: PresentationDataDelegate? = null
    /**
     * Holds the last successful sign-up response; setDelegate replays it, and it is never cleared.
     */
    private var userResponse: UserResponse? = null

    /**
     * Calls onDataReceived and then onLoaded, the same order as onNext and onComplete of a live
     * request.
     */
    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
        if (userResponse != null) {
            delegate.onDataReceived(userResponse!!)
            this.delegate?.onLoaded()
        }
    }

    override fun detachDelegate() {
        //Clean up.
        this.delegate = null
    }

    fun addAddress(addressRequest: AddressRequest) {
        val addressApi = AddressAPI()
        // Cancels a pending sign-up as well as a pending address request, since both use the same
        // field.
        subscription?.dispose()
        subscription = addressApi.createAddress(addressRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<AddressResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: AddressResponse) {
                        val user = userRepository.loadUser()
                        // When the stored user has a null address list, this step is skipped, but
                        // the user is still saved and the default id still set.
                        user?.addresses?.add(response.address)
                        if (user != null) {
                            // Without a stored user, the address is neither kept locally nor made
                            // the default, though the delegate still gets the response.
                            userRepository.saveUser(user)

                            //Save the new address id
                            PKPrefs.setDefaultAddressId(response.address.addressID)
                        }
                        // Called after the local writes, so the delegate reads the updated user
                        // and default address.
                        delegate?.onDataReceived(response)
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }

                })
    }

    fun signUp(signupRequest: SignupRequest) {
        val userAPI = UserAPI()
        // Disposing here can cancel an address request that is still running.
        subscription?.dispose()
        subscription = userAPI.signup(signupRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<UserResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: UserResponse) {
                        // The token is stored before the user is saved and before the delegate is
                        // called, so code run from onDataReceived already finds it in PKPrefs.
                        PKPrefs.setAuthToken(response.user.accessToken)
                        userRepository.saveUser(response.user)
                        delegate?.onDataReceived(response)
                        // Cached after delivery, so a response that arrives while no delegate is
                        // attached is still replayed later.
                        userResponse = response
                    }

                    override fun onError(e: Throwable) {
                        // Leaves userResponse unchanged, so a failed retry still replays the
                        // earlier successful sign-up.
                        APIUtils.handleError(e, delegate)
                    }

                })
    }
}
