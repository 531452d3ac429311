package com.quarivel.paperkarma.profile

import com.quarivel.paperkarma.model.PKAddress

/**
 * Implemented by ProfileActivity, where showLoading opens the sorting dialog.
 */
interface ProfileCallback {
    fun showLoading()

    fun onAddClicked()

    fun onManageClicked()

    fun onAddressSelected(address: PKAddress)
}
