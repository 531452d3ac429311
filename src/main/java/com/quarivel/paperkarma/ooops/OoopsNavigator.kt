/*
 * Handles leaving the ooops screen. It either just finishes it, or starts the request-sent screen,
 * resets AppConfig's static state and then finishes. The context must be an AppCompatActivity, or
 * the casts throw.
 */
package com.quarivel.paperkarma.ooops

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.requestsent.RequestSentActivity

class OoopsNavigator(private val context: Context) {

    fun finishActivity() {
        (context as AppCompatActivity).finish()
    }

    fun openRequestSent(companyName: String,
                        processedImagePath: String,
                        originalImagePath: String?,
                        imageState: HomeActivity.ImageActionState?) {

        context?.let {

            val intent = RequestSentActivity.createIntent(it,
                    companyName,
                    processedImagePath,
                    originalImagePath,
                    imageState)

            (context as AppCompatActivity).startActivity(intent)

            // Finishing after startActivity takes the ooops screen off the back stack.
            AppConfig.resetTryPaperKarmaStaticState()

            (context as AppCompatActivity).finish()
        }
    }
}
