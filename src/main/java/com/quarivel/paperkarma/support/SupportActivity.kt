/*
 * Shows the support screen with two contact options: an email button that logs a tracking event
 * and has SupportNavigation open a mail chooser, and a chat button that asks Apptentive whether
 * its message center can be shown before opening it. onCreate must inflate the layout before
 * setupClickListeners looks up the buttons, and it creates the navigator that the email click
 * relies on. The toolbar's up arrow finishes the activity.
 */
package com.quarivel.paperkarma.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import apptentive.com.android.feedback.Apptentive
import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.support.tracking.SupportTracking
import com.quarivel.paperkarma.util.presentation.BaseActivity

class SupportActivity : BaseActivity() {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var navigator: SupportNavigation

    private val tracking = SupportTracking()


    private fun close() {
        finish()
    }

    private fun setupClickListeners() {
        val sendEmailButton: Button = findViewById(R.id.contact_by_email)
        sendEmailButton.setOnClickListener {
            tracking.trackContactEmail()
            navigator.sendSupportEmail()
        }

        val contactWithSupport: Button = findViewById(R.id.chat_with_support)
        contactWithSupport.setOnClickListener {
            // The answer arrives in a callback; when it is false the user sees a snackbar and no
            // tracking event or message center follows.
            Apptentive.canShowMessageCenter {
                if (!it) {
                    // The email button only serves as the anchor view the Snackbar needs to find a
                    // parent layout.
                    Snackbar.make(sendEmailButton, "Support can't be reached at the moment. Please, try later.",
                        Snackbar.LENGTH_LONG).show()
                    return@canShowMessageCenter
                }
                tracking.trackProfileSupportScreen()
                Apptentive.showMessageCenter()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Passes this activity, which SupportNavigation casts to AppCompatActivity to start the
        // chooser.
        navigator = SupportNavigation(this)
        title = "Support"

        // Must run after setContentView, since the listeners are attached to views found in that
        // layout.
        setupClickListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled above reports this id, and it closes the screen rather than
            // navigating to a parent.
            android.R.id.home -> {
                close()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, SupportActivity::class.java)
        }
    }
}
