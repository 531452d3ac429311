package com.quarivel.paperkarma.requestdetails

/**
 * Passes the downloaded photo's file path back to the caller.
 */
interface KeycodeCallback {
    fun onKeycode(imagePath: String)
}
