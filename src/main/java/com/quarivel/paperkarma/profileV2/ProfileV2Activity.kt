/*
 * Shows the profile menu screen, where each of eight buttons first sends a tracking event through
 * ProfileV2Tracking and then asks ProfileV2Navigator to open the matching screen. onCreate sets
 * the layout and enables the up arrow. It then creates the navigator, binds the listeners and
 * records one screen view. The up arrow in the action bar finishes the activity.
 */
package com.quarivel.paperkarma.profileV2

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.profileV2.tracking.ProfileV2Tracking

class ProfileV2Activity : AppCompatActivity() {

    private val tracking = ProfileV2Tracking()
    /**
     * Assigned in onCreate with this activity as its context; the click lambdas read it only when
     * a button is pressed.
     */
    lateinit var navigator: ProfileV2Navigator

    private fun closeScreen() {
        finish()
    }

    private fun bindClickListeners() {
        // Each lookup needs the layout that onCreate sets, and each listener sends its event
        // before it navigates.
        findViewById<Button>(R.id.about_button).setOnClickListener {
            tracking.trackAboutPressed()
            navigator.openAbout()
        }

        findViewById<Button>(R.id.account_details_button).setOnClickListener {
            tracking.trackAccountDetailsPressed()
            navigator.openAccountDetails()
        }

        findViewById<Button>(R.id.addresses_button).setOnClickListener {
            tracking.trackProfileAddressesPressed()
            navigator.openProfileAddresses()
        }

        findViewById<Button>(R.id.faqs_button).setOnClickListener {
            tracking.trackFaqsPressed()
            navigator.openFaqs()
        }

        findViewById<Button>(R.id.follow_us_button).setOnClickListener {
            tracking.trackFollowUsPressed()
            navigator.openFollowUs()
        }

        findViewById<Button>(R.id.settings_button).setOnClickListener {
            tracking.trackSettingsPressed()
            navigator.openSettings()
        }

        findViewById<Button>(R.id.subscriptions_button).setOnClickListener {
            tracking.trackSubscriptionsPressed()
            navigator.openSubscriptions()
        }

        findViewById<Button>(R.id.support_button).setOnClickListener {
            tracking.trackSupportPressed()
            navigator.openSupport()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profilev2)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.profilev2__title)

        // Created before bindClickListeners, so the navigator already exists when the first click
        // arrives.
        navigator = ProfileV2Navigator(this)

        bindClickListeners()

        tracking.trackProfileScreenViewed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // android.R.id.home is the up arrow enabled in onCreate; every other item falls
            // through to the default handling.
            android.R.id.home -> {
                closeScreen()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
