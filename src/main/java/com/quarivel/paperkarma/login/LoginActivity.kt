/*
 * Runs the email and password login screen. It validates both fields, sends a LoginRequest through
 * LoginService and reacts to the service's callbacks. The service is created in onCreate, and the
 * activity sets itself as its delegate in onResume and detaches in onPause. A login tap disables
 * the button and shows the loading overlay; onError undoes both, while onLoaded hides the overlay
 * and opens home. Navigation goes through LoginNavigator, and analytics go through LoginTracking
 * and AppsFlyer.
 */
package com.quarivel.paperkarma.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import apptentive.com.android.feedback.Apptentive
import com.google.android.material.textfield.TextInputLayout
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.login.tracking.LoginTracking
import com.quarivel.paperkarma.model.request.LoginRequest
import com.quarivel.paperkarma.model.response.UserResponse
import com.quarivel.paperkarma.service.login.LoginService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.hideKeyboard
import com.quarivel.paperkarma.util.presentation.BaseActivity
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler

/**
 * Login screen. The service reports back through PresentationDataDelegate: onLoaded is handled as
 * a completed login, onDataReceived as user data, and onError as a failed login.
 */
class LoginActivity : BaseActivity(), PresentationDataDelegate {

    private val tracking = LoginTracking()
    /**
     * Built in onCreate with this activity as its context and used for back, reset password and
     * the home screen after a successful login.
     */
    lateinit var navigator: LoginNavigator
    /**
     * This is lateinit because initService assigns it in onCreate, which runs before onResume
     * first uses it.
     */
    lateinit var service: LoginService

    private fun setHints() {
        findViewById<TextInputLayout>(R.id.emailInputLayout).hint = resources.getString(R.string.email)
        findViewById<TextInputLayout>(R.id.passwordInputLayout).hint = resources.getString(R.string.password)
    }

    /**
     * Called from onCreate right after setContentView, because findViewById needs the inflated
     * layout.
     */
    private fun bindListeners() {
        setHints()

        findViewById<Button>(R.id.loginButton).setOnClickListener { onLoginClick(it) }
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackClick(it) }
        findViewById<Button>(R.id.resetPasswordButton).setOnClickListener { onResetPasswordClick(it) }
    }

    private fun onLoginClick(view: View) {
        // The keyboard is hidden before validation, so it is dismissed even when validation fails
        // and a dialog appears.
        hideKeyboard()

        if (!validateInputs()) {
            return
        }

        // Disabled before the request so a second tap cannot send another login. Only onError
        // re-enables it, because success opens home in a cleared task.
        findViewById<Button>(R.id.loginButton).isEnabled = false
        setLoading(true)

        // Both fields are read again at send time and sent without trimming, so the request
        // carries exactly the text that passed validation.
        val loginRequest = LoginRequest(findViewById<EditText>(R.id.emailEditText).text.toString(), findViewById<EditText>(R.id.passwordEditText).text.toString())
        service.login(loginRequest)
    }

    private fun onBackClick(view: View) {
        navigator.finishActivity()
    }

    private fun onResetPasswordClick(view: View) {
        navigator.openResetPassword()
    }

    private fun initService(){
        service = LoginService()
    }

    private fun showErrorDialog(messageId: Int) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle(getString(R.string.dialog_title_ooops))
        alertDialog.setMessage(getString(messageId))
        alertDialog.setPositiveButton(getString(R.string.dialog_ok), null)
        alertDialog.create().show()
    }

    private fun setLoading(state: Boolean) {
        if (state) {
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        } else{
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one dialog appears: empty email,
     * then empty password, then email format via Helper.isValidEmail. For example, if both fields
     * are empty, only the email-missing dialog is shown.
     */
    private fun validateInputs(): Boolean {
        if (findViewById<EditText>(R.id.emailEditText).text.isNullOrEmpty()) {
            showErrorDialog(R.string.dialog_login_email_missing)
            return false
        } else if (findViewById<EditText>(R.id.passwordEditText).text.isNullOrEmpty()) {
            showErrorDialog(R.string.dialog_login_password_missing)
            return false
        } else if (findViewById<EditText>(R.id.emailEditText).text.isNullOrEmpty() ||
            findViewById<EditText>(R.id.passwordEditText).text.isNullOrEmpty()
        ) {
            return false
        } else if (!Helper.isValidEmail(findViewById<EditText>(R.id.emailEditText).text.toString())) {
            showErrorDialog(R.string.dialog_login_email_format)
            return false
        }

        return  true
    }

    /**
     * The overlay is hidden before leaving, and openHome clears the task, so this screen cannot be
     * returned to. The tracking calls run after navigation has been requested.
     */
    override fun onLoaded() {
        setLoading(false)
        this.navigator.openHome()
        tracking.trackLoginSucceeded()
        AppsFlyerAnalyticsHandler.logEvent(this, "af_app_login", emptyMap())
    }

    /**
     * Only a UserResponse is acted on; any other type or null is ignored. The user ID is turned
     * into text by string concatenation, so 42 is stored as "42", and saved as Apptentive custom
     * device data under "id".
     */
    override fun onDataReceived(data: Any?) {
        when(data){
            is UserResponse -> {
                Apptentive.addCustomDeviceData("id", "" + data.user.userID);
            }
        }
    }

    /**
     * Every PKError shows the same email/password dialog regardless of its contents. The button is
     * re-enabled so the user can correct the fields and retry.
     */
    override fun onError(error: PKError) {
        setLoading(false)
        findViewById<Button>(R.id.loginButton).isEnabled = true
        showErrorDialog(R.string.dialog_login_request_email_password_error)
        tracking.trackLoginFailed()
    }
    /**
     * Routed through the navigator, so the system back key and the on-screen back button both just
     * finish this activity.
     */
    override fun onBackPressed() {
        this.navigator.finishActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        navigator = LoginNavigator(this)
        bindListeners()
        initService()
        tracking.trackLoginView()
    }

    /**
     * The delegate is removed on every pause and set again in onResume, so the service holds this
     * activity as its delegate only while the screen is resumed.
     */
    override fun onPause() {
        this.service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.service.setDelegate(this)
    }
}
