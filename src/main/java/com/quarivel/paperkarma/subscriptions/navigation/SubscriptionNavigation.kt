/*
 * Opens subscription screens by building an explicit Intent from the held Context and starting it
 * through that Context cast to AppCompatActivity.
 */
package com.quarivel.paperkarma.subscriptions.navigation

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.home.MandatoryUpdateActivity
import com.quarivel.paperkarma.subscriptions.AboutSubscriptionsActivity

class SubscriptionNavigation(private val context: Context) {
    fun openAboutSubscriptions() {
        // The cast requires the constructor's Context to be an AppCompatActivity; any other
        // Context type throws ClassCastException here, before the screen opens.
        context?.let { ctx ->
            val intent = Intent(ctx, AboutSubscriptionsActivity::class.java)
            (ctx as AppCompatActivity).startActivity(intent)
        }
    }

    fun openMandatoryUpdate() {
        context?.let { ctx ->
            val intent = MandatoryUpdateActivity.createIntent(ctx)
            (ctx as AppCompatActivity).startActivity(intent)
        }
    }
}
