/*
 * Launches the add-address screen for a result under request code 314, casting the held Context to
 * AppCompatActivity, so any other Context type throws ClassCastException.
 */
package com.quarivel.paperkarma.addressfilter.navigation

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.address.AddressActivity

class AddressFilterNavigation(
    private val context: Context
) {

    fun openAddAddress() {
        context?.let {  context ->
            (context as AppCompatActivity).startActivityForResult(AddressActivity.createAddIntent(context), 314)
        }
    }
}
