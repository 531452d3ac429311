/*
 * Starts the screens reached from the profile. The about and FAQ pages go through
 * PKWebViewActivity with a PKWebViewType. Account details, addresses, follow-us, settings and
 * support go through each screen's createIntent factory. Every method casts context to
 * AppCompatActivity and starts one activity without waiting for a result.
 */
package com.quarivel.paperkarma.profileV2

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.followus.FollowUsActivity
import com.quarivel.paperkarma.pkwebview.PKWebViewActivity
import com.quarivel.paperkarma.profileaddresses.ProfileAddressesActivity
import com.quarivel.paperkarma.profiledetails.ProfileDetailsActivity
import com.quarivel.paperkarma.settings.SettingsActivity
import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.support.SupportActivity

/**
 * The cast in every method throws ClassCastException unless context is an AppCompatActivity.
 */
class ProfileV2Navigator(private val context: Context) {

    fun openAbout() {
        (context as AppCompatActivity).startActivity(
            PKWebViewActivity.createIntent(context, PKWebViewActivity.PKWebViewType.PKWebViewTypeAbout))
    }

    fun openAccountDetails() {
        (context as AppCompatActivity).startActivity(ProfileDetailsActivity.createIntent(context))
    }

    fun openProfileAddresses() {
        (context as AppCompatActivity).startActivity(ProfileAddressesActivity.createIntent(context))
    }

    fun openFaqs() {
        (context as AppCompatActivity).startActivity(
            PKWebViewActivity.createIntent(context, PKWebViewActivity.PKWebViewType.PKWebViewTypeFAQ))
    }

    fun openFollowUs() {
        (context as AppCompatActivity).startActivity(FollowUsActivity.createIntent(context))
    }

    fun openSettings() {
        (context as AppCompatActivity).startActivity(SettingsActivity.createIntent(context))
    }

    /**
     * Unlike the other methods, this builds a plain explicit Intent instead of using a
     * createIntent factory, so no extras are added here.
     */
    fun openSubscriptions() {
        (context as AppCompatActivity).startActivity(Intent(context, SubscriptionsActivity::class.java))
    }

    fun openSupport() {
        (context as AppCompatActivity).startActivity(SupportActivity.createIntent(context))
    }
}
