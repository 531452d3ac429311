/*
 * Carries sign-up details, builds the form map that submits them, and compares all four fields for
 * equality.
 */
package com.quarivel.paperkarma.model.request

class SignupRequest(
    var name: String?,
    var email: String?,
    var password: String?,
    var repeatPassword: String?
) {

    /**
     * The nested lets add all four entries only when every field is non-null, so a single null,
     * for example repeatPassword, yields an empty map. The method does not compare password with
     * repeatPassword; each is sent as given, under user[password_plain] and
     * user[password_confirm].
     */
    fun formData(): Map<String, String> = HashMap<String, String>().apply {
        name?.let { name ->
            email?.let { email ->
                password?.let { password ->
                    repeatPassword?.let { repeatPassword ->
                        put("user[name]", name)
                        put("user[email]", email)
                        put("user[password_plain]", password)
                        put("user[password_confirm]", repeatPassword)
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SignupRequest
        if (name != other.name) return false
        if (email != other.email) return false
        if (password != other.password) return false
        if (repeatPassword != other.repeatPassword) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (repeatPassword?.hashCode() ?: 0)
        return result
    }
}
