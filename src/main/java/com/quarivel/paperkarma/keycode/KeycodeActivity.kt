/*
 * Collects a mailer account number and a keycode, copies them into an UnsubscribeUploadRequest and
 * uploads it through ConfirmScanService, then opens the request-sent screen or shows an error. Its
 * inputs come from createIntent extras, or after recreation from the saved Bundle under the same
 * keys, and onCreate must restore them before setupViews reads logicState. The service reports
 * back through the PresentationDataDelegate methods only while the activity is resumed, because
 * the delegate is set in onResume and cleared in onPause. logicState decides how success and
 * failure are handled, and on one path a requestUnsubscribe call follows a successful upload.
 */
package com.quarivel.paperkarma.keycode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.keycode.tracking.KeycodeTracking
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanService
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanServiceInterface
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class KeycodeActivity : AppCompatActivity(), PresentationDataDelegate {

    /**
     * Its keycode fields are written on confirm and cleared by showError, so a saved request holds
     * whatever was last sent.
     */
    lateinit var request: UnsubscribeUploadRequest
    /**
     * onError only handles fromConfirmScan and fromRequestDetails. With any other value, only auth
     * errors get a response.
     */
    lateinit var logicState: OoopsKeyCodeLogicStates
    lateinit var service: ConfirmScanServiceInterface
    lateinit var navigator: KeycodeNavigator

    private val tracking = KeycodeTracking()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_keycode)
        setSupportActionBar(findViewById(R.id.l2))

        this.navigator = KeycodeNavigator(this)

        if (savedInstanceState != null) {
            // The !! holds because onSaveInstanceState always writes REQUEST.
            request = savedInstanceState.getParcelable<UnsubscribeUploadRequest>("REQUEST")!!
            originalImagePath = savedInstanceState.getString("ORIGINAL_IMAGE_PATH")
            if (savedInstanceState.containsKey("IMAGE_STATE")) {
                imageActionState =
                    savedInstanceState.getSerializable("IMAGE_STATE") as HomeActivity.ImageActionState?
            }
            logicState = savedInstanceState.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates
            // containsKey is needed here: getInt returns 0 for an absent key, which would turn a
            // null id into 0 and send onDataReceived down the retry path.
            if (savedInstanceState.containsKey("ORIGINAL_REQUEST_ID")) {
                originalRequestId = savedInstanceState.getInt("ORIGINAL_REQUEST_ID")
            }
        } else {
            request = intent.getParcelableExtra<UnsubscribeUploadRequest>("REQUEST")!!
            originalImagePath = intent.getStringExtra("ORIGINAL_IMAGE_PATH")
            if (intent.hasExtra("IMAGE_STATE")) {
                imageActionState =
                    intent.getSerializableExtra("IMAGE_STATE") as HomeActivity.ImageActionState?
            }
            logicState =
                intent.getSerializableExtra("LOGIC_STATE") as OoopsKeyCodeLogicStates
            if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
                // hasExtra guards this line, so an absent id stays null.
                originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
            }
        }

        // setupViews reads logicState, and onResume, which runs after onCreate, needs service, so
        // both must be set here first.
        setupViews()
        attachService()
        tracking.trackKeycodeScreenView()
    }

    override fun onPause() {
        // Clearing the delegate means onDataReceived and onError are not called while the activity
        // is paused. onResume sets it again.
        service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        service.setDelegate(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("REQUEST", request)
        outState.putSerializable("LOGIC_STATE", logicState)
        // Null optional values are left out, so the containsKey checks in onCreate keep them null
        // on restore.
        if (originalImagePath != null) {
            outState.putString("ORIGINAL_IMAGE_PATH", originalImagePath)
        }
        if (imageActionState != null) {
            outState.putSerializable("IMAGE_STATE", imageActionState)
        }
        if (originalRequestId != null) {
            outState.putInt("ORIGINAL_REQUEST_ID", originalRequestId!!)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * These flags are not written in onSaveInstanceState, so recreating the activity resets them
     * to false.
     */
    private var retried = false
    /**
     * This guards onResendClick against a second upload. Only showError sets it back to false.
     */
    private var submitting = false
    private var originalRequestId: Int? = null
    private var originalImagePath: String? = null

    private var imageActionState: HomeActivity.ImageActionState? = null

    private fun setupViews() {
        findViewById<Button>(R.id.b2).setOnClickListener { v -> onConfirmClick(v) }
        findViewById<Button>(R.id.L1).setOnClickListener { v -> onResendClick(v) }
        // In this flow the view wired to onResendClick is hidden. INVISIBLE keeps its space in the
        // layout.
        if (logicState == OoopsKeyCodeLogicStates.fromRequestDetails) {
            findViewById<Button>(R.id.L1).visibility = View.INVISIBLE
        }
        findViewById<ImageView>(R.id.o).setOnClickListener { v -> onBackClick(v) }
        val account = findViewById<EditText>(R.id.N)
        // AllCaps is appended to the existing filters, so filters set on the field earlier still
        // apply.
        account.filters = account.filters + InputFilter.AllCaps()
        val keycode = findViewById<EditText>(R.id.B0)
        keycode.filters = keycode.filters + InputFilter.AllCaps()
        // Single-line input so the keyboard shows an action key
        account.setRawInputType(
            account.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE.inv())
        // Masking with MULTI_LINE.inv() clears only that flag, so TEXT|MULTI_LINE becomes TEXT.
        keycode.setRawInputType(
            keycode.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE.inv())
        // Only the keycode field handles the editor action. On Done it hides the keyboard and
        // submits nothing.
        keycode.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }
    }

    private fun onConfirmClick(view: View?) {
        val mailerText = findViewById<EditText>(R.id.N).text.toString()
        val keycode = findViewById<EditText>(R.id.B0).text.toString()
        // The upload is blocked only when both fields are empty. If one is filled, the empty one
        // is still written to the request as an empty string, not null.
        if (mailerText.isEmpty() && keycode.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_ooops)
                .setMessage("You can skip the flow or input at least one field for account number of mailer or keycode")
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
        } else {
            request.keycode = keycode
            request.keycodeCustomer = mailerText
            // This path does not set submitting, so it relies on setLoading disabling both buttons
            // to prevent repeat taps.
            setLoading(true)
            service.uploadUnsubscribe(request)
        }
    }

    private fun onResendClick(view: View?) {
        if (!submitting) {
            submitting = true
            setLoading(true)
            // Resend uploads the request as it stands, including any keycode fields a prior
            // confirm left, or none once showError has cleared them.
            service.uploadUnsubscribe(request)
        }
    }

    private fun onBackClick(view: View?) {
        navigator.closeScreen()
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        // Other actions return false, so the system applies its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            handled = true
        }
        return handled
    }

    private fun attachService() {
        service = ConfirmScanService()
    }

    /**
     * Data that is not an UnsubscribeResponse is ignored. For example, from request details with
     * originalRequestId 42, the first response sets retried and calls requestUnsubscribe(42,
     * true). If that call's response is also an UnsubscribeResponse, it takes the retried branch
     * and navigates.
     */
    override fun onDataReceived(data: Any?) {
        if (data is UnsubscribeResponse) {
            if (logicState == OoopsKeyCodeLogicStates.fromConfirmScan) {
                navigateToRequestSent()
            } else if (retried) {
                navigateToRequestSent()
            } else if (originalRequestId != null) {
                // retried is set before the call, so the next response, or an error from it, ends
                // the flow.
                retried = true
                service.requestUnsubscribe(originalRequestId!!, true)
            } else {
                navigateToRequestSent()
            }
        }
    }

    private fun navigateToRequestSent() {
        // The !! throws if mailerName or imagePath was never set on the request.
        navigator.navigateToRequestSent(
            request.mailerName!!,
            request.imagePath!!,
            originalImagePath,
            imageActionState
        )
        tracking.trackScanMailSendSucceeded()
        tracking.trackScanMailSucceeded()
    }

    override fun onError(error: PKError) {
        // Auth errors are checked first, whatever logicState is.
        if (AuthHelper.isAuthError(error)) {
            AuthHelper.showAuthErrorDialog(this, error)
        } else if (logicState == OoopsKeyCodeLogicStates.fromConfirmScan) {
            showError()
        } else if (logicState == OoopsKeyCodeLogicStates.fromRequestDetails) {
            // An error after the retry still navigates, because the upload before it already
            // succeeded.
            if (retried) {
                navigateToRequestSent()
            } else showError()
        }
    }

    private fun showError() {
        // The typed values are removed from the request but still shown in the fields, so a later
        // resend goes out without them.
        request.keycode = null
        request.keycodeCustomer = null
        submitting = false
        setLoading(false)
        tracking.trackScanMailSendFailed()
        AlertDialog.Builder(this).setTitle(R.string.dialog_title_ooops)
            .setMessage("There was an error sending your request.")
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
    }

    override fun onBackPressed() {
        navigator.closeScreen()
    }

    override fun onLoaded() {

    }

    /**
     * The overlay and both buttons wired in setupViews are switched together, so no confirm or
     * resend tap can start an upload while one is running.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            findViewById<RelativeLayout>(R.id.D0).visibility = View.VISIBLE
            findViewById<Button>(R.id.b2).isEnabled = false
            findViewById<Button>(R.id.L1).isEnabled = false
        } else {
            findViewById<RelativeLayout>(R.id.D0).visibility = View.GONE
            findViewById<Button>(R.id.b2).isEnabled = true
            findViewById<Button>(R.id.L1).isEnabled = true
        }
    }


    companion object {
        /**
         * Optional values are put only when non-null, so the hasExtra checks in onCreate leave
         * them null. The keys must match the ones onCreate and onSaveInstanceState use.
         */
        fun createIntent(
            context: Context,
            request: UnsubscribeUploadRequest,
            logicState: OoopsKeyCodeLogicStates,
            originalRequestId: Int? = null,
            imageActionState: HomeActivity.ImageActionState? = null,
            originalImagePath: String? = null
        ): Intent {
            val intent = Intent(context, KeycodeActivity::class.java)
            intent.putExtra("REQUEST", request)
            intent.putExtra("LOGIC_STATE", logicState)
            if (originalRequestId != null) {
                intent.putExtra("ORIGINAL_REQUEST_ID", originalRequestId)
            }
            if (originalImagePath != null) {
                intent.putExtra("ORIGINAL_IMAGE_PATH", originalImagePath)
            }
            if (imageActionState != null) {
                intent.putExtra("IMAGE_STATE", imageActionState)
            }
            return intent
        }
    }
}
