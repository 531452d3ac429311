/*
 * Moves the user out of the registration screen for a given Context. finishActivity ends the
 * context only when it is an AppCompatActivity and otherwise does nothing. Both home methods open
 * HomeActivity as a fresh task and then finish the context.
 */
package com.quarivel.paperkarma.register

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.home.HomeActivity

class RegisterNavigator(private val context: Context) {
    fun finishActivity() {
        if (context != null) {
            val activity = if (context is AppCompatActivity) {
                context
            } else {
                null
            }
            activity?.finish()
        }
    }

    fun goToHome() {
        if (context != null) {
            val intent = Intent(context, HomeActivity::class.java)
            // NEW_TASK together with CLEAR_TASK clears the existing task, so back from home cannot
            // return to registration.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
            finishActivity()
        }
    }

    /**
     * Builds the same intent and finish as goToHome.
     */
    fun goToHomeAfterTrial() {
        if (context != null) {
            val intent = Intent(context, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
            finishActivity()
        }
    }
}
