/*
 * Reads unsubscribe requests from the local repository, either all archived ones or a wrapped list
 * chosen by archived state and sorted by the given options. It makes no network calls and keeps no
 * delegate, so attaching and detaching do nothing.
 */
package com.quarivel.paperkarma.service.archivedrequests

import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository.SortingOptions
import com.quarivel.paperkarma.util.presentation.LifeCycleAware
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

class ArchivedRequestService : LifeCycleAware {

    private val unsubscribeRepository = UnsubscribeRepository()

    override fun setDelegate(delegate: PresentationDataDelegate) {

    }

    override fun detachDelegate() {

    }

    /**
     * Queried anew on every read and returned as a new list.
     */
    val unsubscribes: List<PKUnsubscribe>
        get() = unsubscribeRepository.loadArchivedUnsubscribes().toList()

    fun getUnsubscribeWrappers(archived: Boolean, sortingOptions: SortingOptions): List<PKUnsubscribeWrapper> {
        return unsubscribeRepository.loadUnsubscribesWrapped(
                archived,
                sortingOptions
        ).toList()
    }
}
