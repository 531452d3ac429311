/*
 * Shows three buttons that each log a page view through PoliciesTracking and then open the
 * matching policy page through PoliciesNavigation. The navigator is built in onCreate before the
 * listeners are attached, so any click finds it already set.
 */
package com.quarivel.paperkarma.policies

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.policies.tracking.PoliciesTracking

class PoliciesActivity : AppCompatActivity() {
    private val tracking = PoliciesTracking()

    /**
     * lateinit and assigned in onCreate, before setupClickListeners can wire any click that uses
     * it.
     */
    lateinit var navigator: PoliciesNavigation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policies)
        navigator = PoliciesNavigation(this)
        setTitle("Policies")
        setupClickListeners()
    }

    private fun setupClickListeners() {
        findViewById<Button>(R.id.legalButton).setOnClickListener {
            // The event is logged before navigation starts, for each of the three buttons.
            tracking.trackLegalView()
            navigator.openLegal()
        }
        findViewById<Button>(R.id.privacyButton).setOnClickListener {
            tracking.trackPrivacyView()
            navigator.openPrivacy()
        }
        findViewById<Button>(R.id.eulaButton).setOnClickListener {
            tracking.trackEulaView()
            navigator.openEula()
        }
    }
}
