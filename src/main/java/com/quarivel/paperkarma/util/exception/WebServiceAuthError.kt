package com.quarivel.paperkarma.util.exception

/**
 * The backend refused the stored token (HTTP 401), or no token is stored.
 */
class WebServiceAuthError : PKError()
