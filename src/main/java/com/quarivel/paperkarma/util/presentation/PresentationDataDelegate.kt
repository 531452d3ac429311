package com.quarivel.paperkarma.util.presentation

import com.quarivel.paperkarma.util.exception.PKError

interface PresentationDataDelegate {
    fun onLoading()
    /**
     * Data arrives untyped and may be null, so receivers must cast it. The error passed to
     * onError2 may also be null.
     */
    fun onDataReceived(data: Any?)
    fun onError2(PKError: PKError?)
}
