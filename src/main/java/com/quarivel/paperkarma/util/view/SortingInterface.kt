/*
 * Callbacks a host implements to receive a chosen sort option or a dismissal.
 */
package com.quarivel.paperkarma.util.view

import com.quarivel.paperkarma.repository.UnsubscribeRepository

interface SortingInterface {

    fun onSortSelected(options: UnsubscribeRepository.SortingOptions)

    fun onDismissRequested()
}
