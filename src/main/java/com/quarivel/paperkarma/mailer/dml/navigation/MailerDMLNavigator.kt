/*
 * Handles screen changes for the mailer DML flow by casting the held Context to an
 * AppCompatActivity, so it must be built with an activity. Each method acts on that one activity.
 */
package com.quarivel.paperkarma.mailer.dml.navigation

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.requestsent.RequestSentActivity

class MailerDMLNavigator(private val context: Context) {

    fun closeActivity() {
        (context as AppCompatActivity).finish()
    }

    fun openHome() {
        (context as AppCompatActivity).startActivity(HomeActivity.createIntent(context))
    }

    fun openRequestSent(companyName: String, processedImagePath: String, imagePath: String?, state: HomeActivity.ImageActionState?) {
        context?.let {
            val intent = RequestSentActivity.createIntent(it, companyName, processedImagePath, imagePath, state)
            (context as AppCompatActivity).startActivity(intent)
            // Resets the shared static state once the request-sent screen has started, then
            // finishes this screen so back does not return to it.
            AppConfig.resetTryPaperKarmaStaticState()
            (context as AppCompatActivity).finish()
        }
    }
}
