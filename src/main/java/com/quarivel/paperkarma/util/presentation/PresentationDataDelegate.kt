package com.quarivel.paperkarma.util.presentation

import com.quarivel.paperkarma.util.exception.PKError

interface PresentationDataDelegate {
    fun onLoaded()
    /**
     * Data arrives untyped and may be null, so receivers must cast it. onError always gets an
     * error.
     */
    fun onDataReceived(data: Any?)
    fun onError(error: PKError)
}
