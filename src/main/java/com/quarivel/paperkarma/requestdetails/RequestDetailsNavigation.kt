/*
 * Starts the oops and keycode screens from request details. Each method passes its arguments
 * straight to the target activity's createIntent factory and starts the intent from the held
 * context.
 */
package com.quarivel.paperkarma.requestdetails

import android.content.Context
import android.content.Intent
import com.quarivel.paperkarma.keycode.KeycodeActivity
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.ooops.OoopsActivity
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class RequestDetailsNavigation(private val context: Context) {

    fun openOoops(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates,
        unsubscribeId: Int?
    ) {
        val intent: Intent = OoopsActivity.createIntent(
            context,
            request,
            state,
            unsubscribeId
        )
        // A plain start with no result expected, so request details is not told when this screen
        // finishes.
        context.startActivity(intent)
    }

    fun openKeycode(
        request: UnsubscribeUploadRequest,
        state: OoopsKeyCodeLogicStates,
        unsubscribeId: Int?
    ) {
        val intent: Intent = KeycodeActivity.createIntent(
            context,
            request,
            state,
            unsubscribeId
        )
        context.startActivity(intent)
    }

}
