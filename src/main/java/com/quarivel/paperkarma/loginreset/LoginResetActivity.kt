/*
 * Runs the password-reset screen. It checks the email, sends an UpdateUserRequest through
 * LoginResetService and handles the service's callbacks. The activity sets itself as the service's
 * delegate in onResume and detaches in onPause. A submit disables the button and shows the loading
 * overlay. On success, onDataReceived shows the returned text in a dialog whose OK closes the
 * screen, and onLoaded hides the overlay. onError restores the button and shows a fixed error
 * dialog.
 */
package com.quarivel.paperkarma.loginreset

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.request.UpdateUserRequest
import com.quarivel.paperkarma.service.loginreset.LoginResetService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

class LoginResetActivity : AppCompatActivity(), PresentationDataDelegate {

    /**
     * Assigned inside bindListeners during onCreate, before onResume first uses it.
     */
    lateinit var service: LoginResetService

    private fun setHints() {
        findViewById<TextInputLayout>(R.id.emailInputLayout).hint = resources.getString(R.string.email)
    }

    private fun bindListeners() {
        setHints()
        // The service is created here, so this call must stay inside the onCreate path, ahead of
        // onResume's setDelegate.
        initService()

        findViewById<Button>(R.id.submitButton).setOnClickListener { onSubmitClick(it) }
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackClick(it) }
    }

    /**
     * Unlike the login screen, an invalid email returns without any dialog, and the keyboard is
     * not hidden.
     */
    private fun onSubmitClick(view: View) {
        if (!validateEmail()) {
            return
        }

        // Disabled to block duplicate reset requests. Only onError re-enables it.
        findViewById<Button>(R.id.submitButton).isEnabled = false
        setLoading(true)

        // The request is built from the email text alone, without trimming.
        val updateUserRequest = UpdateUserRequest(findViewById<EditText>(R.id.emailEditText).text.toString())
        service.resetLogin(updateUserRequest)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun initService(){
        service = LoginResetService()
    }

    private fun setLoading(state: Boolean) {
        if (state) {
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        } else{
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
        }
    }

    /**
     * Both conditions must hold. Because && stops at the first false, an empty field never reaches
     * Helper.isValidEmail.
     */
    private fun validateEmail(): Boolean{
        return !findViewById<EditText>(R.id.emailEditText).text.isNullOrEmpty() &&
                Helper.isValidEmail(findViewById<EditText>(R.id.emailEditText).text.toString())
    }

    /**
     * Success ends here; onDataReceived has shown the backend's message, whose OK closes the
     * screen, so the submit button is never re-enabled here.
     */
    override fun onLoaded() {
        setLoading(false)
    }

    /**
     * Only String data is shown, as the dialog message; any other type or null is ignored.
     * finish() runs only from the OK button, so the screen stays open until the user presses it.
     */
    override fun onDataReceived(data: Any?) {
        if(data is String) {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setTitle(getString(R.string.dialog_title_done))
            alertDialog.setMessage(data)
            alertDialog.setPositiveButton(getString(R.string.dialog_ok)
            ) { _, _ ->
                finish()
            }
            alertDialog.create().show()
        }
    }

    /**
     * Every PKError shows the same backend-validation message. The button is re-enabled so the
     * email can be corrected and sent again.
     */
    override fun onError(error: PKError) {
        setLoading(false)
        findViewById<Button>(R.id.submitButton).isEnabled = true

        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle(getString(R.string.dialog_title_ooops))
        alertDialog.setMessage(getString(R.string.dialog_email_backend_validation_mistake))
        alertDialog.setPositiveButton(getString(R.string.dialog_ok), null)
        alertDialog.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_reset)
        bindListeners()
    }

    override fun onPause() {
        // The delegate is removed on every pause and set again in onResume, so the service holds
        // this activity only while the screen is resumed.
        this.service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        this.service.setDelegate(this)
    }
}
