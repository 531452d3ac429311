/*
 * Starts the add and edit address screens and shows the sorting popup for
 * ProfileAddressesActivity. The context has to be an AppCompatActivity: the start methods cast it
 * with "as" and throw for any other context. showSortingFragment uses "as?" and does nothing for
 * other contexts. Both screens are started for a result under the same request code.
 */
package com.quarivel.paperkarma.profileaddresses

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.address.AddressActivity
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.profile.view.AddressSortingFragment

class ProfileAddressesNavigation (private val context: Context) {
    companion object {
        /**
         * The activity looks the popup up by this tag when it removes it.
         */
        val fragmentTag = "f_dialog"
    }

    fun startAddAddress() {
        (context as AppCompatActivity).startActivityForResult(
            AddressActivity.createAddIntent(context),
            ProfileAddressesActivity.requestCode
        )
    }

    fun startEditAddress(address: PKAddress) {
        (context as AppCompatActivity).startActivityForResult(
            AddressActivity.createDetailsIntent(context, address),
            ProfileAddressesActivity.requestCode
        )
    }

    fun showSortingFragment() {
        val newFragment  = AddressSortingFragment()

        (context as? AppCompatActivity)?.supportFragmentManager?.executePendingTransactions()

        (context as? AppCompatActivity)?.supportFragmentManager?.beginTransaction()?.add(R.id.sorting_fragment_container, newFragment, fragmentTag)?.commit()
    }
}
