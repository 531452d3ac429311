/*
 * Lets the address list report a tapped row to the screen that hosts it.
 */
package com.quarivel.paperkarma.addressfilter

import com.quarivel.paperkarma.model.PKAddress

interface AddressFilterCallback {
    fun onAddressSelected(address: PKAddress)

}
