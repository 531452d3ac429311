/*
 * Opens the legal, privacy and EULA pages. Each method starts PKWebViewActivity with the matching
 * PKWebViewType, and the given context is the activity that starts it.
 */
package com.quarivel.paperkarma.policies

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.pkwebview.PKWebViewActivity

/**
 * context must be an AppCompatActivity, or each method throws ClassCastException when it runs.
 */
class PoliciesNavigation(private val context: Context) {

    fun openLegal() {
        (context as AppCompatActivity).startActivity(
            PKWebViewActivity.createIntent(context, PKWebViewActivity.PKWebViewType.PKWebViewTypeLegal))
    }

    fun openPrivacy() {
        (context as AppCompatActivity).startActivity(
            PKWebViewActivity.createIntent(context, PKWebViewActivity.PKWebViewType.PKWebViewTypePrivacy))
    }

    fun openEula() {
        (context as AppCompatActivity).startActivity(
            PKWebViewActivity.createIntent(context, PKWebViewActivity.PKWebViewType.PKWebViewTypeEULA))
    }
}
