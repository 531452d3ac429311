package com.quarivel.paperkarma.home

import com.quarivel.paperkarma.model.PKUnsubscribeWrapper

/**
 * Events raised by the home list. The request callbacks may receive a null wrapper.
 */
interface HomeRecyclerCallback {

    fun onHeaderAction()

    fun onArchivedRequestsClick()

    fun onRequestClick(uw: PKUnsubscribeWrapper?)

    fun onRequestDelete(uw: PKUnsubscribeWrapper?)
}
