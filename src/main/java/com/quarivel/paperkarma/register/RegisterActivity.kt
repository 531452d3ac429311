/*
 * Signup screen that checks the name, email and password fields locally, sends a SignupRequest
 * through RegisterService and receives the outcome through the PresentationDataDelegate callbacks
 * onDataReceived and onError. The service reaches this activity only while the delegate is
 * attached, between onResume and onPause. When the activity was started with an address, a
 * UserResponse triggers a second call, addAddress, and only the AddressResponse or a later error
 * leads to the home screen. The two fields userCreated and addressRequest carry state between
 * these callbacks, so an error after the account exists still ends in navigation and success
 * tracking.
 */
package com.quarivel.paperkarma.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import apptentive.com.android.feedback.Apptentive
import com.google.android.material.textfield.TextInputLayout
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.SignupRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.register.tracking.RegisterTracking
import com.quarivel.paperkarma.service.register.RegisterService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.hideKeyboard
import com.quarivel.paperkarma.util.presentation.BaseActivity
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

class RegisterActivity : BaseActivity(), PresentationDataDelegate {

    /**
     * Created in initService during onCreate, so onResume and onPause can use it.
     */
    lateinit var service: RegisterService
    /**
     * Set when the signup response arrives. onError reads it so that a failure after the account
     * exists, such as in the address step, still counts as a successful signup.
     */
    private var userCreated = false

    /**
     * Read from the "ADDRESS_REQUEST" extra; when it is non-null, signup is followed by an
     * addAddress call before leaving the screen.
     */
    private var addressRequest: AddressRequest? = null
    /**
     * Built in onCreate with this activity as its context, so its finish calls end this screen.
     */
    lateinit var navigator : RegisterNavigator
    private val tracking : RegisterTracking = RegisterTracking()

    companion object {
        // Uses the same "ADDRESS_REQUEST" key that onCreate reads, so the two strings must stay
        // equal.
        fun createIntent(context: Context, addressRequest: AddressRequest): Intent {
            val intent = Intent(context, RegisterActivity::class.java)
            intent.putExtra("ADDRESS_REQUEST", addressRequest)
            return intent
        }
    }
    override fun onBackPressed() {
        navigator.finishActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        navigator = RegisterNavigator(this)
        // Without the extra, addressRequest stays null and a successful signup goes straight to
        // home.
        if (intent.hasExtra("ADDRESS_REQUEST")) {
            addressRequest = intent.getParcelableExtra("ADDRESS_REQUEST") as AddressRequest?
        }

        initViews()
        // Runs in onCreate so the service exists before onResume attaches this activity as its
        // delegate.
        initService()
        // Fires on every onCreate, so also again when the activity is recreated.
        tracking.trackSignupView()
    }

    /**
     * Initialize view components
     */
    private fun initViews() {
        findViewById<TextInputLayout>(R.id.input_layout_fullname).hint = getString(R.string.hint_fullname)
        findViewById<TextInputLayout>(R.id.input_layout_email).hint = getString(R.string.hint_email)
        findViewById<TextInputLayout>(R.id.input_layout_password).hint = getString(R.string.hint_password)
        findViewById<TextInputLayout>(R.id.input_layout_repeat_password).hint = getString(R.string.hint_repeat_password)
        findViewById<Button>(R.id.button_submit).setOnClickListener { view -> onSubmitClicked(view) }
        findViewById<ImageView>(R.id.image_close).setOnClickListener { view -> onCloseClicked(view) }
    }

    /**
     * On Submit button clicked
     * @param view: Object
     */
    private fun onSubmitClicked(view: Any) {
        // Runs before validation, so the keyboard is hidden whether or not the inputs pass.
        hideKeyboard()
        if (validateInputs()) {
            submitSignup()
        }
    }

    /**
     * On Close button clicked
     * @param view: Object
     */
    private fun onCloseClicked(view: Any) {
        navigator.finishActivity()
    }

    /**
     * Initialize RegisterService
     */
    private fun initService() {
        service = RegisterService()
    }

    /**
     * On loading data
     * @param loading: Boolean
     */
    private fun setLoading(loading: Boolean) {
        // The loading overlay is shown in submitSignup and hidden only in onError, because success
        // leaves the screen.
        if (loading) {
            findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.layout_loading).visibility = View.GONE
        }
    }

    /**
     * Testing if inputs have valid format, if not, an alert will be displayed
     * @return boolean representing if those inputs are valid.
     */
    private fun validateInputs(): Boolean {
        // Starts false, so any empty field skips the checks below and leads to the dialog.
        var result = false
        if (findViewById<EditText>(R.id.edit_fullname).text != null && findViewById<EditText>(R.id.edit_fullname).text.isNotEmpty()
            && findViewById<EditText>(R.id.edit_email).text != null && findViewById<EditText>(R.id.edit_email).text.isNotEmpty()
            && findViewById<EditText>(R.id.edit_password).text != null && findViewById<EditText>(R.id.edit_password).text.isNotEmpty()
            && findViewById<EditText>(R.id.edit_repeat_password).text != null && findViewById<EditText>(R.id.edit_repeat_password).text.isNotEmpty()
        ) {
            // The email check sets the result first and a password mismatch then overrides it:
            // even if Helper.isValidEmail accepts the email, passwords "abc1" and "abc2" leave
            // result false.
            result = Helper.isValidEmail(findViewById<EditText>(R.id.edit_email).text.toString())
            if (findViewById<EditText>(R.id.edit_password).text.toString() != findViewById<EditText>(R.id.edit_repeat_password).text.toString()) {
                result = false
            }
        }
        // One dialog covers every kind of failure: empty field, bad email or mismatched passwords.
        if (!result) {
            AlertDialog.Builder(this@RegisterActivity)
                .setTitle(getString(R.string.dialog_title_ooops))
                .setMessage("")
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create().show()
        }
        return result
    }

    /**
     * Call register service
     */
    fun submitSignup() {
        // Tracked on each submit that passes validation, before the server answers, so it also
        // fires for signups that later fail.
        tracking.trackEulaAccept()
        setLoading(true)
        // The repeated password is sent along with the first one.
        val request = SignupRequest(findViewById<EditText>(R.id.edit_fullname).text.toString(),
            findViewById<EditText>(R.id.edit_email).text.toString(),
            findViewById<EditText>(R.id.edit_password).text.toString(),
            findViewById<EditText>(R.id.edit_repeat_password).text.toString())
        // The result arrives through onDataReceived or onError on the delegate set in onResume.
        service.signUp(request)

    }

    override fun onLoaded() {

    }

    override fun onDataReceived(data: Any?) {

        if (data is UserResponse) {
            val user = data.user
            userCreated = true
            // Stores the new user's id under the key "id"; the empty-string concatenation turns
            // userID into a String.
            Apptentive.addCustomDeviceData("id", "" + user.userID)
            // With an address pending, navigation and success tracking wait for the
            // AddressResponse or for onError.
            if (addressRequest != null) {
                service.addAddress(addressRequest!!)
            } else {
                // Normal goes to goToHome and TryPaperKarma to goToHomeAfterTrial; any other state
                // navigates nowhere, yet the success events below still fire.
                when (AppConfig.state) {
                    AppConfig.AppState.Normal -> navigator.goToHome()
                    AppConfig.AppState.TryPaperKarma -> navigator.goToHomeAfterTrial()
                    else -> {
                    }
                }
               tracking.trackBorn()
                tracking.trackSignupSucceeded()
            }

        } else if (data is AddressResponse) {
            // The address step finished, so this is the last step of signup and leads to the same
            // navigation and tracking as a signup without an address.
            when (AppConfig.state) {
                AppConfig.AppState.Normal -> navigator.goToHome()
                AppConfig.AppState.TryPaperKarma -> navigator.goToHomeAfterTrial()
                else -> {
                }
            }
            tracking.trackBorn()
            tracking.trackSignupSucceeded()
        }
    }

    override fun onError(error: PKError) {
        // Resets the loading overlay and the submit button on every error, whether or not the
        // account was created.
        setLoading(false)
        findViewById<Button>(R.id.button_submit).setEnabled(true)
        // True only after a UserResponse arrived, so the error came from addAddress and the signup
        // still counts as successful.
        if (userCreated) {
            when (AppConfig.state) {
                AppConfig.AppState.Normal -> navigator.goToHome()
                AppConfig.AppState.TryPaperKarma -> navigator.goToHomeAfterTrial()
                else -> {
                }
            }
            tracking.trackBorn()
            tracking.trackSignupSucceeded()
        } else {
            // The account was not created: the name and email stay filled in while both password
            // fields are cleared for a retry.
            tracking.trackSignupFailed()
            AlertDialog.Builder(this@RegisterActivity)
                .setTitle(getString(R.string.dialog_title_ooops))
                .setMessage(getString(R.string.dialog_register_email_and_password))
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create().show()
            findViewById<EditText>(R.id.edit_password).setText("", TextView.BufferType.EDITABLE)
            findViewById<EditText>(R.id.edit_repeat_password).setText("", TextView.BufferType.EDITABLE)
        }
    }

    override fun onPause() {
        // Pairs with setDelegate in onResume, so the delegate is attached only while the activity
        // is resumed.
        service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        service.setDelegate(this)
    }
}
