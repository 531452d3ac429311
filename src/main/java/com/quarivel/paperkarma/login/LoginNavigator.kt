/*
 * Builds the intents and calls that leave the login screen, using the Context it is constructed
 * with.
 */
package com.quarivel.paperkarma.login

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.loginreset.LoginResetActivity

class LoginNavigator(private val context: Context) {
    /**
     * The as? cast makes this do nothing when the context is not an AppCompatActivity.
     */
    fun finishActivity() {
        (context as? AppCompatActivity)?.finish()
    }

    fun openResetPassword(){
        val intent = Intent(context, LoginResetActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts HomeActivity as the root of a fresh task, removing
     * the login screen and everything beneath it from the back stack.
     */
    fun openHome(){
        val intent = Intent(context, HomeActivity::class.java)
            .apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

        context.startActivity(intent)
    }

}
