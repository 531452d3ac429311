package com.quarivel.paperkarma.requestdetails

/**
 * Passes the downloaded photo's file path back to the caller.
 */
interface OoopsCallback {
    fun onOoops(imagePath: String)
}
