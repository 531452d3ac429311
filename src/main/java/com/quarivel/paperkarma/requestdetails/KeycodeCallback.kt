package com.quarivel.paperkarma.requestdetails

/**
 * Passes a keycode string back to the caller.
 */
interface KeycodeCallback {
    fun onKeycode(keycode: String)
}
