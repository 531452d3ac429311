/*
 * Runs a company search for a typed term in the background and reports the results to whichever
 * presentation delegate is attached. The view attaches itself with setDelegate and removes itself
 * with detachDelegate. Search keeps at most one request alive by disposing the previous one. Every
 * callback goes through the nullable delegate, so results that arrive after detach are dropped.
 */
package com.quarivel.paperkarma.service.selectcompanymanual

import com.quarivel.paperkarma.api.CompaniesAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.ManualCompanySearchMatch
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class SelectCompanyManualService : LifeCycleAware {
    private var delegate: PresentationDataDelegate? = null
    /**
     * Holds the handle of the latest search only, and each search call replaces it.
     */
    private var disposable: Disposable? = null
    override fun setDelegate(delegate: PresentationDataDelegate) {
        this.delegate = delegate
    }

    override fun detachDelegate() {
        delegate = null
    }

    fun search(term: String) {
        val api = CompaniesAPI()
        // cancel the previous search before starting a new one
        disposable?.dispose()
        disposable = api
                .searchCompanies(term)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<List<ManualCompanySearchMatch>>() {
                    override fun onComplete() {
                        delegate?.onLoaded()
                    }

                    override fun onNext(data: List<ManualCompanySearchMatch>) {
                        // Each raw match is converted with toMatch, and the whole batch is handed
                        // over as one list.
                        delegate?.onDataReceived(data.map { it.toMatch() })
                    }

                    override fun onError(e: Throwable) {
                        APIUtils.handleError(e, delegate)
                    }

                })
    }


}
