package com.quarivel.paperkarma.util.exception

/**
 * Base of the app's own errors; services hand them to PresentationDataDelegate.onError.
 */
open class PKError : Exception()
