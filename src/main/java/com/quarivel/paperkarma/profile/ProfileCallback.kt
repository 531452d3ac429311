package com.quarivel.paperkarma.profile

import com.quarivel.paperkarma.model.PKAddress

/**
 * Implemented by ProfileActivity, where showSortingDialog opens the sorting dialog.
 */
interface ProfileCallback {
    fun showSortingDialog()

    fun onAddClicked()

    fun onManageClicked()

    fun onAddressSelected(address: PKAddress)
}
