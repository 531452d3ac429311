/*
 * Shows the signed-in user's name, email and phone for editing and saves them through
 * PersonalDetailsService. The service is created in onCreate. The activity registers as the
 * service's PresentationDataDelegate in onResume and detaches in onPause, so results arrive only
 * while it is in the foreground. Every resume reloads the user from the service and refills the
 * fields. The save menu item validates the form, shows a progress overlay and sends an
 * UpdateUserRequest. The outcome comes back through onLoaded (success dialog, then close) or
 * onError.
 */
package com.quarivel.paperkarma.profiledetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputLayout
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.model.request.UpdateUserRequest
import com.quarivel.paperkarma.profile.navigation.ProfileNavigation
import com.quarivel.paperkarma.service.personaldetails.PersonalDetailsService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.hideKeyboard
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

class ProfileDetailsActivity : AppCompatActivity(), PresentationDataDelegate {

    /**
     * Assigned by initService in onCreate. It must be set before onResume and onPause use it.
     */
    lateinit var profileDetailsService: PersonalDetailsService
    private var user: PKUser? = null
    lateinit var navigation: ProfileNavigation

    private fun finishActivity() =
        finish()

    /**
     * Back closes the screen without saving, so unsaved edits are dropped.
     */
    override fun onBackPressed() =
        finishActivity()

    override fun onPause() {
        profileDetailsService.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        profileDetailsService.setDelegate(this)
        // Refilling on every resume overwrites anything typed before the activity was paused.
        loadUser()
    }

    private fun loadUser() {
        // A null user leaves every field empty, since fillFields falls back to "" for each value.
        user = profileDetailsService.getUser()
        fillFields(user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        navigation = ProfileNavigation(this)

        setHints()
        initService()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_personal_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // The action bar's up arrow, enabled in onCreate, closes the screen just like back.
            android.R.id.home -> { finishActivity(); true }
            R.id.menu_personal_details_save ->
                if (isFormValid()) {
                    // The fields are sent as typed, so the phone keeps the formatting the text
                    // watcher added.
                    val request = UpdateUserRequest(
                        findViewById<EditText>(R.id.nameEditText).text.toString(),
                        findViewById<EditText>(R.id.emailEditText).text.toString(),
                        findViewById<EditText>(R.id.phoneEditText).text.toString(),
                        null,
                        null
                    )
                    // The progress overlay stays up until onError hides it or the success dialog
                    // finishes the activity.
                    setProgressVisible(true)
                    profileDetailsService.updateUser(request)
                    true
                } else true
            else ->
                super.onOptionsItemSelected(item)
        }

    private fun setHints() {
        findViewById<TextInputLayout>(R.id.nameInputLayout)
            .hint = "Full name"
        findViewById<TextInputLayout>(R.id.emailInputLayout)
            .hint = resources.getString(R.string.email)
        findViewById<TextInputLayout>(R.id.phoneInputLayout)
            .hint = "Phone"
        // Formats the phone number with US rules as the user types.
        findViewById<EditText>(R.id.phoneEditText)
            .addTextChangedListener(PhoneNumberFormattingTextWatcher("US"))
    }

    private fun initService() {
        profileDetailsService = PersonalDetailsService()
    }

    private fun setProgressVisible(visible: Boolean) {
        if (visible) {
            findViewById<RelativeLayout>(R.id.progressLayout).visibility = View.VISIBLE
            return
        }
        findViewById<RelativeLayout>(R.id.progressLayout).visibility = View.GONE
    }

    /**
     * Drops a "+1-" prefix (case-insensitive) before US formatting, e.g. "+1-5551234567" becomes
     * "5551234567". A null phone gives "".
     */
    private fun formatPhoneNumber(phone: String?): String =
        if (phone != null) PhoneNumberUtils.formatNumber(
            phone.replace("+1-", "", true),
            "US"
        ) else ""

    private fun fillFields(user: PKUser?) {
        findViewById<TextInputLayout>(R.id.nameInputLayout).run {
            // The hint animation is off while text is set programmatically so the hint moves up
            // without animating, and it is turned back on for user input.
            isHintAnimationEnabled = false
            // The label makes this the activity's findViewById rather than that of the
            // TextInputLayout receiver of run.
            this@ProfileDetailsActivity.findViewById<EditText>(R.id.nameEditText)
                .setText(
                    user?.name ?: "",
                    TextView.BufferType.EDITABLE
                )
            isHintAnimationEnabled = true
        }

        findViewById<TextInputLayout>(R.id.emailInputLayout).run {
            isHintAnimationEnabled = false
            this@ProfileDetailsActivity.findViewById<EditText>(R.id.emailEditText)
                .setText(
                    user?.email ?: "",
                    TextView.BufferType.EDITABLE
                )
            isHintAnimationEnabled = true
        }

        findViewById<TextInputLayout>(R.id.phoneInputLayout).run {
            isHintAnimationEnabled = false
            this@ProfileDetailsActivity.findViewById<EditText>(R.id.phoneEditText)
                .setText(
                    formatPhoneNumber(user?.phone),
                    TextView.BufferType.EDITABLE
                )
            isHintAnimationEnabled = true
        }
    }

    private fun isFormValid(): Boolean {
        // Hides the keyboard before any validation dialog appears.
        hideKeyboard()

        // Phone is optional: an empty field passes, but a non-empty one must satisfy
        // Helper.isValidPhone. It is checked first, so a bad phone shows only the phone dialog
        // even if the name is empty.
        if (!findViewById<EditText>(R.id.phoneEditText).text.isNullOrEmpty() &&
            !Helper.isValidPhone(findViewById<EditText>(R.id.phoneEditText).text.toString())) {

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_ooops))
                .setMessage("Invalid phone format. Expected\n(xxx) xxx-xxx(x)")
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show()
            return false
        }

        // Since the first test already requires a name, the bracketed test passes only when
        // Helper.isValidEmail accepts the email. So a name and a valid email are both needed.
        if (!findViewById<EditText>(R.id.nameEditText).text.isNullOrEmpty() &&
            !findViewById<EditText>(R.id.emailEditText).text.isNullOrEmpty() &&
            (findViewById<EditText>(R.id.nameEditText).text.isNullOrEmpty() ||
                    Helper.isValidEmail(findViewById<EditText>(R.id.emailEditText).text.toString()))
        ) {
            return true
        }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_title_ooops))
            .setMessage("Name empty or email not valid")
            .setPositiveButton(getString(R.string.dialog_ok), null)
            .create()
            .show()

        return false
    }

    /**
     * Runs on a successful update. The progress overlay stays up, and tapping OK closes the
     * activity.
     */
    override fun onLoaded() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.great))
            .setMessage("Personal data updated successfully.")
            .setPositiveButton(getString(R.string.dialog_ok)) { _, _ ->
                finishActivity()
            }
            .create()
            .show()
    }

    /**
     * Nothing is done with received data on this screen.
     */
    override fun onDataReceived(data: Any?) {}

    override fun onError(error: PKError) {
        // Auth errors go to AuthHelper's dialog, and the progress overlay is left as it is. Other
        // errors hide the overlay so the form can be edited and saved again.
        if (AuthHelper.isAuthError(error)) {
            AuthHelper.showAuthErrorDialog(this, error)
        } else {
            setProgressVisible(false)
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_ooops))
                .setMessage("There was a problem updating your personal details.")
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show()
        }
    }

    companion object {

        /**
         * Builds the intent that opens this screen. It carries no extras, because the user is
         * loaded from the service on resume.
         */
        fun createIntent(context: Context) =
            Intent(context, ProfileDetailsActivity::class.java)
    }
}
