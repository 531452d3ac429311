/*
 * Declares four home-list events a host must handle. The tap and delete events carry the affected
 * request wrapper.
 */
package com.quarivel.paperkarma.home

import com.quarivel.paperkarma.model.PKUnsubscribeWrapper

/**
 * Events raised by the home list.
 */
interface HomeRecyclerCallback {

    fun onHeaderAction()

    fun onArchivedRequestsClick()

    fun onRequestClick(wrapper: PKUnsubscribeWrapper)

    fun onRequestDelete(wrapper: PKUnsubscribeWrapper)
}
