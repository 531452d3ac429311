/*
 * Submits a scanned unsubscribe request and sets an unsubscribe's archived state over the API.
 * Work runs on an IO thread, and results are reported on the main thread to a presentation
 * delegate. Both calls share one subscription, and each saves a successful result locally before
 * telling the delegate. Only the upload's response is cached, so a delegate attached after the
 * upload finished still receives it through setDelegate. hasResultOrUploading tells callers
 * whether an upload is running or has already produced a result.
 */
package com.quarivel.paperkarma.service.confirmservice

import android.util.Log

import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class ConfirmScanService : ConfirmScanServiceInterface {

    private val addressRepository = AddressRepository()
    private val userRepository = UserRepository()

    /**
     * Set only by a successful upload and never cleared here, so every later setDelegate replays
     * the same response.
     */
    private var unsubscribeResponse: UnsubscribeResponse? = null
    /**
     * True from the start of an upload until it answers, fails or is cancelled by
     * requestUnsubscribe.
     */
    private var uploading = false
    private var delegate: PresentationDataDelegate? = null
    private var disposable: Disposable? = null


    /**
     * Re-delivers an already finished upload's response to a newly attached delegate.
     */
    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
        // The result is delivered before onLoaded, the same order a live upload ends with.
        if (unsubscribeResponse !== null) {

            this.delegate?.onDataReceived(unsubscribeResponse)
            this.delegate?.onLoaded()
        }
    }

    /**
     * Detaching drops the delegate. A cached response is replayed on the next setDelegate.
     */
    override fun detachDelegate() {
        this.delegate = null
    }

    override fun requestUnsubscribe(id: Int, archived: Boolean) {

        val api = UnsubscribeAPI()
        val unsubscribeRepository = UnsubscribeRepository()

        // Shares one disposable with uploadUnsubscribe, so calling either cancels the other's
        // pending request. A cancelled upload calls back no more, so it is no longer uploading.
        disposable?.dispose()
        uploading = false
        disposable = api.setArchived(id, archived)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<UnsubscribeResponse>() {
                override fun onComplete() {
                    delegate?.onLoaded()
                }

                override fun onNext(data: UnsubscribeResponse) {
                    // The returned unsubscribe goes to the unsubscribe repository, not into the
                    // stored user's list. This response is not cached, so a delegate attached
                    // later never sees it.
                    unsubscribeRepository.saveUnsubscribe(data.unsubscribe)
                    delegate?.onDataReceived(data)
                }

                override fun onError(e: Throwable) {
                    APIUtils.handleError(e, delegate)
                }
            })
    }


    override fun uploadUnsubscribe(request: UnsubscribeUploadRequest) {
        val api = UnsubscribeAPI()

        // Set before the request is even built, so hasResultOrUploading reads true at once.
        uploading = true

        disposable?.dispose()
        disposable = api.submitUnsubscribe(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<UnsubscribeResponse>() {
                override fun onComplete() {
                    uploading = false
                    delegate?.onLoaded()
                }

                // The new unsubscribe is added to the stored user and saved. With no stored user,
                // or a null list, only the delegate is told.
                override fun onNext(data: UnsubscribeResponse) {
                    uploading = false
                    val user = userRepository.loadUser()
                    if (user !== null) {
                        user.unsubscribes?.add(data.unsubscribe)
                        userRepository.saveUser(user)
                    }
                    delegate?.onDataReceived(data)

                    // When no delegate is attached at this moment, this cache is the only way the
                    // result reaches the next one.
                    unsubscribeResponse = data
                }

                override fun onError(e: Throwable) {
                    uploading = false

                    val message = e.message
                    val cause = e.cause
                    val stacktrace = e.stackTrace

                    Log.d(
                        "ConfirmScanService",
                        "message: $message" + "\n cause:$cause" + "\n stacktrace: $stacktrace"
                    )

                    // Failure leaves unsubscribeResponse untouched, so hasResultOrUploading turns
                    // false unless an earlier upload had succeeded.
                    APIUtils.handleError(e, delegate)
                }
            })
    }

    fun hasResultOrUploading(): Boolean {
        return unsubscribeResponse !== null || uploading
    }

    /**
     * Read from the address repository directly, not from the stored user's address list.
     */
    fun getAddresses(): List<PKAddress> {
        return addressRepository.loadAllAddresses()
    }
}
