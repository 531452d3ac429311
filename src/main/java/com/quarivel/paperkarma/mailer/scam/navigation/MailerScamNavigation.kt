/*
 * Handles this screen's navigation by closing it or starting the home screen; the given context
 * must be an AppCompatActivity, since both methods cast it.
 */
package com.quarivel.paperkarma.mailer.scam.navigation

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.home.HomeActivity

class MailerScamNavigation(private val context: Context) {

    fun finish() {
        (context as AppCompatActivity).finish()
    }

    fun openHome() {
        (context as AppCompatActivity).startActivity(HomeActivity.createIntent(context))
    }

}
