/*
 * Starts the screens reachable from the confirm-scan flow by wrapping each target activity's
 * intent factory, so callers pass only the data. Methods that wait for a result or finish the
 * caller cast the held Context to AppCompatActivity, so that context must be one. Their results
 * arrive in that activity's onActivityResult under the given requestCode. The mailer, keycode and
 * ooops methods pass the same UnsubscribeUploadRequest and OoopsKeyCodeLogicStates onward and call
 * startActivity on the plain Context. openRequestSent is the only method that ends the current
 * screen.
 */
package com.quarivel.paperkarma.confirmscan.navigation

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.address.AddressActivity
import com.quarivel.paperkarma.addressfilter.AddressFilterActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.keycode.KeycodeActivity
import com.quarivel.paperkarma.mailer.ballot.MailerBallotActivity
import com.quarivel.paperkarma.mailer.bulk.MailerBulkActivity
import com.quarivel.paperkarma.mailer.dml.MailerDMLActivity
import com.quarivel.paperkarma.mailer.phone.MailerPhoneActivity
import com.quarivel.paperkarma.mailer.scam.MailerScamActivity
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.model.ui.HorusState
import com.quarivel.paperkarma.ooops.OoopsActivity
import com.quarivel.paperkarma.requestsent.RequestSentActivity
import com.quarivel.paperkarma.selectcompanymanual.SelectCompanyManualActivity
import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class ConfirmScanNavigation(private val context: Context){

    /**
     * Uses AddressActivity.createAddIntent and waits for a result, while openAddress below uses
     * createRegisterIntent and expects none.
     */
    fun openAddressForResult (requestCode: Int) {
        context?.let {
            val intent = AddressActivity.createAddIntent(it)
            (context as AppCompatActivity).startActivityForResult(intent, requestCode)
        }
    }

    fun openAddress() {
        context?.let {
            val intent = AddressActivity.createRegisterIntent(it)
            (context as AppCompatActivity).startActivity(intent)
        }
    }

    fun openAddressFilter(requestCode: Int) {
        context?.let {
            val intent = Intent(context,AddressFilterActivity::class.java)
            (context as AppCompatActivity).startActivityForResult(intent, requestCode)
        }
    }

    /**
     * The fourth factory argument is passed as null here, as it is in openMailerDml and openOoops.
     * imageState and imagePath may both be null.
     */
    fun openKeycode(
            request: UnsubscribeUploadRequest,
            state: OoopsKeyCodeLogicStates, imageState: HomeActivity.ImageActionState?, imagePath: String?
    ) {
        context.startActivity(
            KeycodeActivity
                .createIntent(context, request, state, null, imageState, imagePath)
        )
    }

    fun openMailerBallot(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates
    ) {
        context.startActivity(
            MailerBallotActivity
                .createIntent(context, request, state)
        )
    }

    fun openMailerBulk(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates
    ) {
        context.startActivity(
            MailerBulkActivity
                .createIntent(context, request, state)
        )
    }

    fun openMailerDml(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates, imageState: HomeActivity.ImageActionState?, imagePath: String?
    ) {
        context.startActivity(
            MailerDMLActivity
                .createIntent(context, request, state, null, imageState, imagePath)
        )
    }

    /**
     * Same as the other mailer methods, with the phone string also handed to MailerPhoneActivity.
     */
    fun openMailerPhone(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates,
        phone: String
    ) {
        context.startActivity(
            MailerPhoneActivity
                .createIntent(context, request, state, phone)
        )
    }

    fun openMailerScam(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates
    ) {
        context.startActivity(
            MailerScamActivity
                .createIntent(context, request, state)
        )
    }

    fun openOoops(
            request: UnsubscribeUploadRequest,
            state: OoopsKeyCodeLogicStates, imageState: HomeActivity.ImageActionState?, imagePath: String?
    ) {
        context.startActivity(
                OoopsActivity.createIntent(context, request, state, null, imageState, imagePath)
        )
    }

    /**
     * Passes horusState to SelectCompanyManualActivity, and its result comes back through
     * onActivityResult with requestCode.
     */
    fun openSelectCompanyManual (horusState: HorusState, requestCode: Int) {
        context?.let {
            val intent = SelectCompanyManualActivity.createIntent(it, horusState)
            (context as AppCompatActivity).startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Unlike the other context?.let blocks, this one starts the activity on the Context itself
     * without the cast.
     */
    fun openSubscriptions() {
        context?.let {
            val intent = Intent(context, SubscriptionsActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * processedImagePath is required, while imagePath and imageActionState may be null. All four
     * go into RequestSentActivity's intent.
     */
    fun openRequestSent(companyName: String,
                        processedImagePath: String,
                        imagePath: String?,
                        imageActionState: HomeActivity.ImageActionState?) {
        context?.let {
            val intent = RequestSentActivity.createIntent(context,
                    companyName,
                    processedImagePath,
                    imagePath,
                    imageActionState)
            (context as AppCompatActivity).startActivity(intent)
            // Runs after the new screen is started and before this one finishes. Finishing removes
            // the current activity from the back stack, so going back from RequestSentActivity
            // does not return here.
            AppConfig.resetTryPaperKarmaStaticState()
            (context as AppCompatActivity).finish()
        }
    }
}
