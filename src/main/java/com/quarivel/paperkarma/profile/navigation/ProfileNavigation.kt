/*
 * Opens the screens reachable from the profile and shows the address sorting dialog. Each open
 * method starts an activity for a result, using a request code from ProfileActivity, so the result
 * returns to the hosting activity. Those methods cast the context to AppCompatActivity and throw
 * if it is any other kind. showSortingDialog uses safe casts instead and does nothing for other
 * contexts.
 */
package com.quarivel.paperkarma.profile.navigation

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.address.AddressActivity
import com.quarivel.paperkarma.home.HomeNavigator
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.profile.ProfileActivity
import com.quarivel.paperkarma.profile.view.AddressSortingFragment
import com.quarivel.paperkarma.profiledetails.ProfileDetailsActivity
import com.quarivel.paperkarma.settings.SettingsActivity

class ProfileNavigation(
    private val context: Context
) {

    companion object {
        const val dialogTag = "f_dialog"
    }

    fun openAddAddress() {
        context?.let { context ->
            (context as AppCompatActivity).startActivityForResult(
                AddressActivity.createAddIntent(context), ProfileActivity.getAddressRequestCode()
            )
        }
    }

    /**
     * Shares its request code with openAddAddress, so the result handler cannot tell add and edit
     * apart by the code alone.
     */
    fun openEditAddress(address: PKAddress) {
        context?.let { context ->
            (context as AppCompatActivity).startActivityForResult(
                AddressActivity.createDetailsIntent(context, address),
                ProfileActivity.getAddressRequestCode()
            )
        }
    }

    fun openProfileDetails() {
        context?.let { context ->
            (context as AppCompatActivity).startActivityForResult(
                ProfileDetailsActivity.createIntent(context), ProfileActivity.getProfileDetailsRequestCode()
            )
        }
    }

    fun showSortingDialog() {
        context?.let {
            val fragment = AddressSortingFragment()

            (context as? AppCompatActivity)?.supportFragmentManager?.executePendingTransactions()
            (context as? AppCompatActivity)?.supportFragmentManager
                ?.beginTransaction()
                ?.add(R.id.f_dialog, fragment, HomeNavigator.dialogTag)
                ?.commit()
        }
    }

    fun openSettings() {
        context?.let { context ->
            (context as AppCompatActivity).startActivityForResult(
                SettingsActivity.createIntent(context),
                ProfileActivity.getSettingsRequestCode()
            )
        }
    }
}
