/*
 * Leaves the keycode screen in one of two ways. closeScreen just finishes it, while
 * navigateToRequestSent opens RequestSentActivity, resets AppConfig's try state and then finishes.
 * The context must be an AppCompatActivity, or the casts throw.
 */
package com.quarivel.paperkarma.keycode

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.requestsent.RequestSentActivity

class KeycodeNavigator(private val context: Context) {

    fun closeScreen() {
        (context as AppCompatActivity).finish()
    }

    fun navigateToRequestSent(companyName: String, processedImagePath: String, originalImagePath: String?, imageActionState: HomeActivity.ImageActionState?) {
        val activity = context
        activity.let {
            val intent = RequestSentActivity.createIntent(
                activity,
                companyName,
                processedImagePath,
                originalImagePath,
                imageActionState
            )
            (activity as AppCompatActivity).startActivity(intent)
            // This runs after startActivity and before finish, and only on the sent path, never on
            // closeScreen.
            AppConfig.resetTryPaperKarmaStaticState()
            (activity).finish()
        }
    }
}
