/*
 * Opens help from settings by starting SupportActivity; context must be an AppCompatActivity or
 * the cast throws.
 */
package com.quarivel.paperkarma.settings.navigation

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.support.SupportActivity

class SettingsNavigation(private val context: Context) {

    fun openHelp() {
        (context as AppCompatActivity).startActivity(SupportActivity.createIntent(context))
    }
}
