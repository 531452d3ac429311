/*
 * The contract a confirm-scan service implements: delegate attach and detach from LifeCycleAware,
 * plus the archive toggle and the upload call.
 */
package com.quarivel.paperkarma.service.confirmservice

import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.util.presentation.LifeCycleAware

interface ConfirmScanServiceInterface : LifeCycleAware {
    fun requestUnsubscribe(id: Int, archived: Boolean)
    fun uploadUnsubscribe(request: UnsubscribeUploadRequest)
}
