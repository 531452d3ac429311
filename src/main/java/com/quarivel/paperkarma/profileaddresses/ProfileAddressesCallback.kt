/*
 * Screen actions that ProfileAddressesActivity implements; the activity passes itself to
 * AddressesAdapter.
 */
package com.quarivel.paperkarma.profileaddresses

import com.quarivel.paperkarma.model.PKAddress

interface ProfileAddressesCallback {

    fun onEditAddress(address: PKAddress)

    fun onAddAddress()

    fun showSortingDialog()

}
