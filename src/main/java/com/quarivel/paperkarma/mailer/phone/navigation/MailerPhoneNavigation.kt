/*
 * Closes the mailer phone screen by finishing the held Context, which must be an
 * AppCompatActivity.
 */
package com.quarivel.paperkarma.mailer.phone.navigation

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

class MailerPhoneNavigation(private val context: Context) {

    fun closeScreen() {
        (context as AppCompatActivity).finish()
    }
}
