/*
 * Builds the settings screen. The help buttons delegate to SettingsNavigation, two switches mirror
 * and persist preferences in PKPrefs, and the sign-out button wipes local state before restarting
 * at onboarding. All wiring happens in onCreate, which must run before navigator is used.
 */
package com.quarivel.paperkarma.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton

import apptentive.com.android.feedback.Apptentive

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.settings.navigation.SettingsNavigation
import com.quarivel.paperkarma.settings.tracking.SettingsTracking
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.presentation.BaseActivity

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : BaseActivity() {
    lateinit var navigator: SettingsNavigation
    private val tracking = SettingsTracking()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.settings__title)
        navigator = SettingsNavigation(this)

        // help
        helpButton.setOnClickListener { view: View? -> navigator.openHelp() }
        supportButton.setOnClickListener { view: View? -> navigator.openHelp() }
        faqButton.setOnClickListener { view: View? -> navigator.openHelp() }

        // open the camera on start
        settingsLifetimeSwitch.isChecked = PKPrefs.shouldOpenCameraOnStart()
        // The saved value is applied before the listener is attached, so restoring it does not
        // fire tracking or write the preference back.
        settingsLifetimeSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            tracking.trackOpenCameraOnStartSetting()
            PKPrefs.setOpenCameraOnStart(isChecked)
        }

        // gallery support setting
        settingsGallerySupportSwitch.isChecked = PKPrefs.isGallerySupportEnabled()
        // This follows the same order as above: the initial state is set first, then the listener
        // that tracks and saves each toggle is attached.
        settingsGallerySupportSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            tracking.trackGallerySupportSetting()
            PKPrefs.setGallerySupportEnabled(isChecked)
        }
        signoutButton.setOnClickListener { view: View? ->
            setProgressVisible(true)
            // Sign-out clears the preferences and then deletes every Realm object in one
            // transaction. use closes the Realm instance afterwards, even if the transaction
            // throws.
            PKPrefs.clearAllPrefs()
            Realm.getDefaultInstance()
                    .use { it.executeTransaction { realm: Realm -> realm.deleteAll() } }
            setProgressVisible(false)
            tracking.trackSignOut()
            Apptentive.removeCustomDeviceData("id")
            val intent = Intent(this, OnboardingActivity::class.java)
            // Together with CLEAR_TASK, this flag starts onboarding in a fresh task and removes
            // the existing activities, so back navigation cannot return to screens from the
            // signed-in session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            closeScreen()
        }
        // This runs on every onCreate, including recreation after a configuration change.
        tracking.trackHelpView()
    }

    private fun closeScreen() {
        finish()
    }

    private fun setProgressVisible(show: Boolean) {
        if (show) {
            progressLayout.visibility = View.VISIBLE
        } else {
            progressLayout.visibility = View.GONE
        }
    }

    // Both back and the up arrow just finish the activity through closeScreen.
    override fun onBackPressed() {
        closeScreen()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                closeScreen()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * This is a plain explicit intent with no extras, and callers start it themselves.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }
}
