/*
 * Runs two network calls, archiving an unsubscribe and fetching polls, and reads stored
 * unsubscribes straight from the repository. Each call runs on an io thread and its callbacks run
 * on the main thread. Results go first to local storage (the repository or PKPrefs) and then to
 * the delegate, which the caller attaches with setDelegate and clears with detachDelegate. Errors
 * go to APIUtils.handleError along with the current delegate. No result is kept for replay, so a
 * response that arrives while no delegate is attached is still stored but is never reported.
 */
package com.quarivel.paperkarma.service.home

import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.model.response.PollResponse
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository.SortingOptions
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.Date

class HomeService : LifeCycleAware {

    /*
        VARIABLES
     */

    private var delegate: PresentationDataDelegate? = null
    /**
     * The unsubscribe (archive) request. Starting an unsubscribe disposes the requests still in
     * flight, polls included; a poll disposes only an earlier poll, so an archive in flight still
     * saves its result and reports it. A disposed request delivers no callbacks.
     */
    private var subscription: Disposable? = null
    /**
     * Kept apart from subscription so that starting a poll never cancels an archive in flight.
     */
    private var pollSubscription: Disposable? = null

    /**
     * Saves the user that comes with a poll response.
     */
    private var userRepository = UserRepository()
    /**
     * Takes the archived result from unsubscribe and serves the stored lists read by
     * getArchivedUnsubscribes and getUnsubscribeWrappers.
     */
    private var unsubscribeRepository = UnsubscribeRepository()

    /*
        INTERFACE
     */

    fun unsubscribe(unsub: PKUnsubscribe) {
        val api = UnsubscribeAPI()

        subscription?.dispose()
        pollSubscription?.dispose()
        // The archived flag is always sent as true here.
        subscription = api.setArchived(unsub.unsubscribeID, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<UnsubscribeResponse>() {
                    // onLoaded is sent only when the stream finishes, after onNext. It is not
                    // sent when the request starts.
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(data: UnsubscribeResponse) {
                        val unsubscribe = data.unsubscribe
                        // The local save happens before the delegate is told, and it happens even
                        // when no delegate is attached.
                        unsubscribeRepository.saveUnsubscribe(unsubscribe)
                        delegate?.onDataReceived(data)
                    }

                    override fun onError(e: Throwable) {
                        // After onError, onComplete does not run, so the delegate gets no onLoaded
                        // for a failed archive.
                        APIUtils.handleError(e, delegate)
                    }
                })
    }

    /**
     * Reads from the repository on the calling thread, and toMutableList hands back a new list
     * that callers may change.
     */
    fun getArchivedUnsubscribes(): MutableList<PKUnsubscribe> {
        return this.unsubscribeRepository.loadArchivedUnsubscribes().toMutableList()
    }

    /**
     * archived picks which set to load, and sortingOptions is passed to the repository unchanged.
     */
    fun getUnsubscribeWrappers(archived: Boolean, sortingOptions: SortingOptions): MutableList<PKUnsubscribeWrapper> {
        return this.unsubscribeRepository.loadUnsubscribesWrapped(archived, sortingOptions).toMutableList()
    }

    fun poll() {
        val api = UserAPI()

        // Only an earlier poll is cancelled here.
        pollSubscription?.dispose()
        pollSubscription = api.getPolls()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<PollResponse>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(data: PollResponse) {
                        // The fetch time is taken when the response is handled, not when the
                        // request was sent.
                        PKPrefs.setFetchedSince(Date())

                        // Null fields in the response are skipped, so a missing version or user
                        // leaves the stored values as they were.
                        data.currentVersionAndroid?.let {
                            PKPrefs.setMinAppSupportedVersion(it)
                        }

                        data.user?.let {
                            // The same user object goes to the analytics handler and to local
                            // storage.
                            ApptentiveAnalyticsHandler.setPersonDetails(it)
                            userRepository.saveUser(it)
                        }

                        delegate?.onDataReceived(data)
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
        // Nothing is replayed here, so results that arrived while detached are not sent again.
        this.delegate = delegate
    }

    override fun detachDelegate() {
        this.delegate = null
    }
}
