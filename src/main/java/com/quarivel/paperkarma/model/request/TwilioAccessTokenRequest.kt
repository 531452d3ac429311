/*
 * Wraps one identity string; two requests are equal exactly when their identities are, and the
 * hash is that string's hash.
 */
package com.quarivel.paperkarma.model.request

class TwilioAccessTokenRequest(
    var identity: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TwilioAccessTokenRequest
        if (identity != other.identity) return false
        return true
    }

    override fun hashCode(): Int {
        return identity.hashCode()
    }
}
