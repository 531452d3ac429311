package com.quarivel.paperkarma.util.exception

/**
 * Any other failure of a backend call.
 */
class WebServiceGenericError : PKError()
