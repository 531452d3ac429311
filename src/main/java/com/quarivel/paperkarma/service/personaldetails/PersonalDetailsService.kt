/*
 * Sends a user update to the server and merges the returned details into the locally stored user.
 * The request runs on an io thread and its callbacks run on the main thread. onNext saves the
 * merged user and then passes the response to the delegate; onComplete then calls onLoaded. Only
 * one update is tracked at a time. Because every callback goes through the nullable delegate,
 * results that arrive while no delegate is attached are saved but never shown, and no response is
 * cached for replay.
 */
package com.quarivel.paperkarma.service.personaldetails

import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.model.request.UpdateUserRequest
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class PersonalDetailsService : LifeCycleAware {

    /**
     * Shared by getUser and the update callback, so a read after an update returns the merged
     * values.
     */
    val userRepository = UserRepository()
    private var delegate: PresentationDataDelegate? = null
    /**
     * Holds the one in-flight update, so a new call can cancel it.
     */
    private var subscription: Disposable? = null

    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
    }

    override fun detachDelegate() {
        this.delegate = null
    }

    fun getUser(): PKUser? {
        return userRepository.loadUser()
    }

    fun updateUser(requestData: UpdateUserRequest) {
        val userAPI = UserAPI()
        // Cancels any earlier update still running, so its result is neither saved nor delivered,
        // and only the latest request reaches the delegate.
        subscription?.dispose()
        subscription = userAPI.updateUser(requestData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<UserResponse>() {
                    // RxJava calls this after onNext, so the delegate gets the data before
                    // onLoaded.
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: UserResponse) {
                        val newUser = response.user
                        // The stored copy is the merge target; when no user is stored, nothing is
                        // written, but the delegate still receives the response.
                        val oldUser = userRepository.loadUser()

                        //Update only the fields that may change
                        oldUser?.name = newUser.name
                        // Every other field of the stored user keeps its stored value rather than
                        // taking the server's.
                        oldUser?.email = newUser.email
                        oldUser?.phone = newUser.phone

                        //Save
                        if (oldUser != null) {
                            userRepository.saveUser(oldUser)
                        }
                        // Runs after the save, so a delegate that calls getUser here already sees
                        // the new name, email and phone.
                        delegate?.onDataReceived(response)
                    }

                    override fun onError(e: Throwable) {
                        // RxJava skips onComplete after onError, so onLoaded is not called for a
                        // failed update.
                        APIUtils.handleError(e, delegate)
                    }

                })
    }
}
