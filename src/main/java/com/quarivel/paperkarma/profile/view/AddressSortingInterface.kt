/*
 * Callbacks the host activity receives from the sorting dialog fragment.
 */
package com.quarivel.paperkarma.profile.view

import com.quarivel.paperkarma.repository.AddressRepository

interface AddressSortingInterface {
    fun onSortingSelected(option: AddressRepository.SortingOptions)
    fun onDismissRequested()
}
