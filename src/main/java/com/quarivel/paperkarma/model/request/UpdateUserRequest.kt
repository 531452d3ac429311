/*
 * Holds optional profile fields for a user update, compares requests field by field, and turns
 * them into form-field maps. Callers set the mutable fields, then read formData for a profile
 * update or formDataResetLogin for a login reset.
 */
package com.quarivel.paperkarma.model.request

class UpdateUserRequest (
        var name: String?,
        var email: String?,
        var phone: String?,
        var password: String?,
        var repeatPassword: String?) {

    /**
     * Email-only form; with the other fields null, formData yields at most the user[email] entry.
     */
    constructor(email: String?) : this(null, email, null, null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class check, so a subclass instance never equals an instance of this class.
        if (javaClass != other?.javaClass) return false

        other as UpdateUserRequest

        if (name != other.name) return false
        if (email != other.email) return false
        if (phone != other.phone) return false
        if (password != other.password) return false
        if (repeatPassword != other.repeatPassword) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (repeatPassword?.hashCode() ?: 0)
        return result
    }

    /**
     * Skips null and empty values, so name "A" with email "" gives only user[name]=A.
     */
    fun formData(): Map<String, String> {
        val map = HashMap<String, String>()
        name?.let { if (it.isNotEmpty()) map["user[name]"] = it }
        email?.let { if (it.isNotEmpty()) map["user[email]"] = it }
        phone?.let { if (it.isNotEmpty()) map["user[phone]"] = it }
        password?.let { if (it.isNotEmpty()) map["user[password_plain]"] = it }
        repeatPassword?.let { if (it.isNotEmpty()) map["user[password_confirm]"] = it }
        return map
    }

    /**
     * Sends just the email under a bare key, or an empty map when it is null or empty.
     */
    fun formDataResetLogin() : Map<String, String> {
        val map = HashMap<String, String>()
        email?.let { if (it.isNotEmpty()) map["email"] = it }
        return map
    }
}
