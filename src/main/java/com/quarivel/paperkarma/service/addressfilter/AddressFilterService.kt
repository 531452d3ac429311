/*
 * Returns the stored user's addresses whose deletedAt is unset, in a new list. A missing user or a
 * null address list gives an empty list.
 */
package com.quarivel.paperkarma.service.addressfilter

import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.repository.UserRepository

class AddressFilterService {

    private val userRepository = UserRepository()

    fun getActiveAddresses(): List<PKAddress> {
        val addresses = arrayListOf<PKAddress>()

        val user = userRepository.loadUser()
        user?.addresses?.apply {
            addresses.addAll(this.filter { it.deletedAt === null }.toList())
        }

        return addresses
    }

}
