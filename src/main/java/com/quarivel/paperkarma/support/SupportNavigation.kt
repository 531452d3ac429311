/*
 * Builds a mailto intent to the support address with a preset subject and starts it through a
 * chooser; the constructor's context must be an AppCompatActivity, because it is cast to one.
 */
package com.quarivel.paperkarma.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

class SupportNavigation(private val context: Context) {

    fun sendSupportEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null)).apply {
            putExtra(Intent.EXTRA_SUBJECT, "PaperKarma Support Inquiry")
        }

        (context as AppCompatActivity).startActivity(Intent.createChooser(intent, "Send email..."))
    }
}
