/*
 * Starts the screens reachable from home and attaches the unsubscribe-sorting fragment. Most
 * methods build an explicit Intent and start it from the stored context. openHorus and
 * openConfirmScan use their target's createIntent and cast the context to AppCompatActivity.
 * openConfirmScan draws its inputs from shared AppConfig fields and does nothing unless both
 * captured values are set.
 */
package com.quarivel.paperkarma.home

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.archivedrequests.ArchivedRequestsActivity
import com.quarivel.paperkarma.confirmscan.ConfirmScanActivity
import com.quarivel.paperkarma.horus.HorusActivity
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.profileV2.ProfileV2Activity
import com.quarivel.paperkarma.requestdetails.RequestDetailsActivity
import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.util.view.UnsubscribeSortingFragment

class HomeNavigator(private val context: Context) {

    companion object {
        /**
         * Tag under which showUnsubscribeSorting adds the sorting fragment, so it can be found
         * again with findFragmentByTag.
         */
        val dialogTag: String = "f_dialog"

    }

    fun openArchivedRequests() {
        if (context != null) {
            val intent = Intent(context, ArchivedRequestsActivity::class.java)
            context.startActivity(intent)
        }
    }

    fun openHorus(processedImagePath: String, originalImagePath: String, state: HomeActivity.ImageActionState) {
        if (context != null) {
            (context as AppCompatActivity).startActivity(HorusActivity.createIntent(context, processedImagePath, originalImagePath, state))
        }
    }

    fun openMandatoryUpdate() {
        if (context != null) {
            // Starts the activity without the FROM_SUBS extra, so MandatoryUpdateActivity keeps
            // its layout text instead of the subscription warning.
            val intent = Intent(context, MandatoryUpdateActivity::class.java)
            context.startActivity(intent)
        }

    }

    fun openProfile() {
        if (context != null) {
            val intent = Intent(context, ProfileV2Activity::class.java)
            context.startActivity(intent)
        }
    }

    fun openRequestDetails(wrapper: PKUnsubscribeWrapper) {
        if (context != null) {
            val intent = Intent(context, RequestDetailsActivity::class.java)
            // putExtra compiles only for Parcelable or Serializable values, so the wrapper is one
            // of these. RequestDetailsActivity must read it with the same key.
            intent.putExtra("REQUEST_DETAILS_EXTRA", wrapper)
            context.startActivity(intent)
        }
    }

    fun openConfirmScan() {
        if (context != null) {
            // Both captured values must be present. If either is null, the call silently opens
            // nothing. The !! below cannot throw after this check unless another thread clears the
            // fields in between.
            if (AppConfig.horusStateFromTry != null && AppConfig.takenImageFromTry != null) {
                val state = AppConfig.horusStateFromTry!!
                val takenImage = AppConfig.takenImageFromTry!!
                (context as AppCompatActivity).startActivity(
                        ConfirmScanActivity.createIntent(
                                context,
                                state,
                                takenImage,
                                AppConfig.originalImagePath,
                                AppConfig.imageActionState
                        )
                )

            }
        }

    }

    fun showUnsubscribeSorting() {
        if (context != null) {
            val fragment = UnsubscribeSortingFragment()
            val activity = if (context is AppCompatActivity) context else null
            if (activity != null) {
                // Runs any queued fragment transactions first, so the add below sees a current
                // fragment manager.
                activity.supportFragmentManager?.executePendingTransactions()
            }

            // Adds the fragment into R.id.container rather than showing it as a dialog. If the
            // context is not an AppCompatActivity, activity is null and the safe calls do nothing.
            activity?.supportFragmentManager?.beginTransaction()
                    ?.add(R.id.container, fragment, dialogTag)
                    ?.commit()
        }
    }

    fun openSubscriptions() {
        if (context != null) {
            val intent = Intent(context, SubscriptionsActivity::class.java)
            context.startActivity(intent)
        }
    }

}
