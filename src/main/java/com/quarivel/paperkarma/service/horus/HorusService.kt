/*
 * Uploads one image file and holds the group it returns, so a delegate attached later can still
 * receive it. uploadImage sets the uploading flag and runs the upload on an io thread. The flag is
 * cleared on the main thread by whichever callback arrives. hasGroupOrUploading reports either
 * state, and setDelegate replays a stored group to the new delegate.
 */
package com.quarivel.paperkarma.service.horus

import com.quarivel.paperkarma.api.HorusAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.HorusGroup
import com.quarivel.paperkarma.model.request.HorusUploadRequest
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File

class HorusService : LifeCycleAware {

    /*
        VARIABLES
     */

    private var delegate: PresentationDataDelegate? = null
    private var subscription: Disposable? = null

    /**
     * The last group received. It is never cleared, so a later failed upload leaves the earlier
     * group in place.
     */
    private var group: HorusGroup? = null
    /**
     * True from the start of uploadImage until the first of onNext, onComplete or onError runs.
     */
    private var uploading: Boolean = false

    /*
        INTERFACE
     */

    fun hasGroupOrUploading(): Boolean {
        // True while an upload runs or once one has succeeded; false before any upload, and after
        // a failed upload when no earlier group exists.
        return group != null || uploading
    }

    fun uploadImage(image: File) {
        val request = HorusUploadRequest(image)
        val api = HorusAPI()
        uploading = true

        // Callbacks of a disposed earlier upload never run, so only this request's callbacks clear
        // the flag set just above.
        subscription?.dispose()
        subscription = api.uploadPhoto(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<HorusGroup>() {
                    override fun onComplete() {
                        uploading = false
                        delegate?.onLoaded()
                    }

                    override fun onNext(data: HorusGroup) {
                        uploading = false
                        delegate?.onDataReceived(data)
                        // Stored after the delegate call, so the group is kept even when no
                        // delegate is attached and is later replayed by setDelegate.
                        group = data
                    }

                    override fun onError(e: Throwable) {
                        uploading = false
                        APIUtils.handleError(e, delegate)
                    }
                })
    }

    /*
        LIFECYCLE
     */

    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
        // Replays the last result in the order a live response arrives: onDataReceived, then
        // onLoaded.
        this.group?.let {
            this.delegate?.onDataReceived(it)
            this.delegate?.onLoaded()
        }
    }

    override fun detachDelegate() {
        this.delegate = null
    }
}
