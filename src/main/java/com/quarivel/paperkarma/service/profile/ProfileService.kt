/*
 * Gives profile screens a synchronous read of the stored user, or null when none is saved.
 */
package com.quarivel.paperkarma.service.profile

import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.repository.UserRepository

class ProfileService {

    private val userRepository = UserRepository()

    fun getUser(): PKUser? {
        return userRepository.loadUser()
    }

}
