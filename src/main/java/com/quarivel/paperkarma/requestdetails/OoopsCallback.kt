package com.quarivel.paperkarma.requestdetails

/**
 * Reports a failure to the caller as a message string.
 */
interface OoopsCallback {
    fun onError(error: String)
}
