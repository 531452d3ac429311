/*
 * Serves the request-details screen: archiving an unsubscribe entry, voting, and fetching address
 * and unsubscribe details. The four network calls share one subscription, so starting any of them
 * cancels whichever one is still pending. Each runs on an io thread and reports on the main thread
 * through onDataReceived and then onLoaded. Only the archive call writes its result to local
 * storage; the others only pass the response on. No response is cached, so results that arrive
 * while no delegate is attached are lost. getAddress and getAddresses read local storage
 * synchronously and do not use the subscription.
 */
package com.quarivel.paperkarma.service.requestdetails

import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.model.response.UnsubscribeDetailsResponse
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.model.response.VoteResponse
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RequestDetailsService : LifeCycleAware {

    private var delegate: PresentationDataDelegate? = null
    /**
     * Shared by every network method here, so only the most recent call can deliver results.
     */
    private var subscription: Disposable? = null

    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
    }

    override fun detachDelegate() {
        this.delegate = null
    }

    fun unsubscribe(id: Int, isArchived: Boolean) {
        val unsubscribeApi = UnsubscribeAPI()
        // Created for each call and captured by the observer, which writes the archived entry once
        // the server replies.
        val unsubscribeRepository = UnsubscribeRepository()

        // Cancels any pending fetch or vote, not just an earlier archive request.
        subscription?.dispose()
        subscription = unsubscribeApi.setArchived(id, isArchived)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<UnsubscribeResponse>() {
                    // Follows onNext, so the delegate receives data before onLoaded.
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: UnsubscribeResponse) {
                        // Saved before the delegate is told, so anything the delegate reads from
                        // the repository already shows the new archived state.
                        unsubscribeRepository.saveUnsubscribe(response.unsubscribe)
                        delegate?.onDataReceived(response)
                    }

                    override fun onError(e: Throwable) {
                        // After an error onComplete is not called, so onLoaded is skipped and the
                        // local entry is left unchanged.
                        APIUtils.handleError(e, delegate)
                    }

                })
    }

    fun fetchAddress(id: Int) {
        val addressApi = AddressAPI()
        // Wraps the id in the same request type that address creation uses elsewhere.
        val addressRequest = AddressRequest(id)
        // Calling this while an archive or vote request is pending cancels that request, so the
        // two cannot overlap.
        subscription?.dispose()
        subscription = addressApi.getAddressDetails(addressRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<AddressResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: AddressResponse) {
                        // The fetched address goes only to the delegate; this path does not store
                        // it, so getAddress does not return it.
                        delegate?.onDataReceived(response)
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }

                })
    }

    /**
     * Reads local storage at once, with no network call, and returns null when nothing matches.
     */
    fun getAddress(id: Int): PKAddress? {
        val addressRepository = AddressRepository()
        return addressRepository.loadAddress(id, AddressRepository.AddressType.ADDRESS)
    }

    fun getAddresses(ids: List<Int>): List<PKAddress>? {
        val addressRepository = AddressRepository()
        // Lookup for several ids at once; the result is nullable, so callers must handle null as
        // well as an empty list.
        return addressRepository.loadAddressesForIds(ids)
    }

    fun fetchUnsubscribeDetails(unsubscribeId: Int) {
        val unsubscribeApi = UnsubscribeAPI()
        subscription?.dispose()
        // Starting this cancels any archive, vote or address request still in flight.
        subscription = unsubscribeApi.getUnsubscribeDetails(unsubscribeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<UnsubscribeDetailsResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: UnsubscribeDetailsResponse) {
                        // The details are passed on without being saved, so a delegate that
                        // attaches later must fetch them again.
                        delegate?.onDataReceived(response)
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }

                })
    }

    fun vote(id: Int, vote: Boolean) {
        val unsubscribeApi = UnsubscribeAPI()
        subscription?.dispose()
        // Sends the vote without changing local storage; a vote disposed here by a later call may
        // already have reached the server.
        subscription = unsubscribeApi.sendVote(id, vote)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<VoteResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(response: VoteResponse) {
                        // The delegate receives the server's VoteResponse, and nothing in local
                        // storage reflects the vote.
                        delegate?.onDataReceived(response)
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }

                })
    }

}
