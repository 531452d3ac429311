/*
 * Carries login credentials, turns them into form parameters, and compares both fields for
 * equality.
 */
package com.quarivel.paperkarma.model.request

class LoginRequest(
    var usernameOrEmail: String?,
    var password: String?
) {

    /**
     * Entries are added only when both values are non-null, so the map is either complete or
     * empty, never half filled; a null password with a known username still gives an empty map.
     */
    fun formData(): Map<String, String> = HashMap<String, String>().apply {
        usernameOrEmail?.let { username ->
            password?.let {
                put("email_or_username", username)
                put("password", it)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as LoginRequest
        if (usernameOrEmail != other.usernameOrEmail) return false
        if (password != other.password) return false
        return true
    }

    override fun hashCode(): Int {
        var result = usernameOrEmail?.hashCode() ?: 0
        result = 31 * result + (password?.hashCode() ?: 0)
        return result
    }
}
