/*
 * Shows an explanation screen for one unsubscribe request and lets the user submit it or leave.
 * Its inputs are the request, the logic state and an optional original request id, image state and
 * image path. They come from the intent built by createIntent or, after recreation, from the
 * bundle written in onSaveInstanceState. Submitting calls ConfirmScanService, whose results return
 * through the PresentationDataDelegate callbacks, and the delegate is attached only between
 * onResume and onPause. A success leads, sometimes after one extra confirmation call, to
 * OoopsNavigator opening the request-sent screen; a failure shows a dialog or an auth error.
 */
package com.quarivel.paperkarma.ooops

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.ooops.tracking.OoopsTracking
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanService
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanServiceInterface
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class OoopsActivity : AppCompatActivity(), PresentationDataDelegate {
    lateinit var navigator: OoopsNavigator
    lateinit var service: ConfirmScanServiceInterface

    lateinit var request: UnsubscribeUploadRequest
    private var originalImagePath: String? = null
    private var imageState: HomeActivity.ImageActionState? = null
    lateinit var logicState: OoopsKeyCodeLogicStates
    /**
     * Read behind containsKey/hasExtra checks, so a missing id stays null instead of becoming the
     * default 0.
     */
    private var originalRequestId: Int? = null

    /**
     * Becomes true just before the confirmation call for originalRequestId, so the next response
     * or error is known to belong to that call.
     */
    private var confirmSent = false

    private val tracking: OoopsTracking = OoopsTracking()

    /**
     * Back press leaves the screen the same way as the close and not-now buttons.
     */
    override fun onBackPressed() {
        navigator.finishActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ooops)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (savedInstanceState != null) {
            // Both paths assume REQUEST is present; createIntent always adds it, and the !! throws
            // if it is missing.
            request = savedInstanceState.getParcelable("REQUEST")!!
            originalImagePath = savedInstanceState.getString("ORIGINAL_IMAGE_PATH")

            if (savedInstanceState.containsKey("IMAGE_STATE")) {

                imageState = savedInstanceState.getSerializable("IMAGE_STATE") as HomeActivity.ImageActionState?;
            }

            logicState = savedInstanceState.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates

            if (savedInstanceState.containsKey("ORIGINAL_REQUEST_ID")) {
                originalRequestId = savedInstanceState.getInt("ORIGINAL_REQUEST_ID")
            }
        } else {
            request = intent.getParcelableExtra("REQUEST")!!
            originalImagePath = intent.getStringExtra("ORIGINAL_IMAGE_PATH")

            if (intent.hasExtra("IMAGE_STATE")) {

                imageState = intent.getSerializableExtra("IMAGE_STATE") as HomeActivity.ImageActionState?;
            }

            logicState = intent.getSerializableExtra("LOGIC_STATE") as OoopsKeyCodeLogicStates

            if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
                originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
            }
        }

        navigator = OoopsNavigator(this)

        setupViews()

        initService()

        tracking.reportOoopsScreenView()
    }

    override fun onPause() {
        // The service delegate is set only while the activity is resumed; detachDelegate here
        // pairs with setDelegate in onResume.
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

        // Optional values are written only when non-null, matching the containsKey checks in
        // onCreate.
        if (originalImagePath != null) {

            outState.putString("ORIGINAL_IMAGE_PATH", originalImagePath)
        }

        if (imageState != null) {
            outState.putSerializable("IMAGE_STATE", imageState)
        }

        if (originalRequestId != null) {
            outState.putInt("ORIGINAL_REQUEST_ID", originalRequestId!!)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onLoaded() {
        /* Do Nothing */
    }

    /**
     * Example: from request details with originalRequestId 42, the first UnsubscribeResponse sets
     * confirmSent and calls requestUnsubscribe(42, true), and the second response takes the
     * confirmSent branch and opens the request-sent screen. From confirm scan, or without an
     * original id, the first response opens it directly.
     */
    override fun onDataReceived(result: Any?) {
        if (result is UnsubscribeResponse) {

            if (logicState == OoopsKeyCodeLogicStates.fromConfirmScan) {

                openRequestSent()

            } else if (confirmSent) {

                openRequestSent()

            } else {

                // Confirm the original request once before moving on
                if (originalRequestId != null) {

                    // Set before the call so the reply to it cannot start a second confirmation.
                    confirmSent = true

                    service.requestUnsubscribe(originalRequestId!!, true)
                } else {

                    openRequestSent()
                }
            }
        }
    }

    override fun onError(error: PKError) {
        // Auth errors are checked first and handled the same way in every logic state.
        if (AuthHelper.isAuthError(error)) {

            AuthHelper.showAuthErrorDialog(this, error)
        } else {

            if (logicState == OoopsKeyCodeLogicStates.fromConfirmScan) {

                showErrorDialog()
            } else if (logicState == OoopsKeyCodeLogicStates.fromRequestDetails) {

                // confirmSent means the upload already succeeded and only the confirmation failed,
                // so the user still goes on to the request-sent screen.
                if (confirmSent) {

                    openRequestSent()
                } else {

                    showErrorDialog()
                }
            }
        }
    }

    private fun setupViews() {

        val explanationString = getString(R.string.ooops__company_only_honors_opt_outs_submitted_to_the_major_credit_card_reporting_agencies, request.mailerName)

        val spannableBuilder = SpannableStringBuilder(explanationString)

        val spanColor = Color.rgb(54, 122, 214)
        val colorSpan = ForegroundColorSpan(spanColor)
        // Colours text from the start for as many characters as the mailer name has.
        spannableBuilder.setSpan(colorSpan, 0, if (request.mailerName != null) request.mailerName!!.length else 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        findViewById<TextView>(R.id.explanationTextView).text = spannableBuilder

        findViewById<Button>(R.id.submitButton).setOnClickListener { onSubmitClicked(it) }
        findViewById<Button>(R.id.notNowButton).setOnClickListener { onNotNowClicked(it) }

        findViewById<ImageView>(R.id.closeImageView).setOnClickListener { onCloseClicked(it) }
    }

    private fun onSubmitClicked(v: View?) {

        // Shows the loading overlay and disables submit and not-now, so the request cannot be
        // submitted again while the upload is in flight.
        setLoading(true)

        service.uploadUnsubscribe(request)
    }

    private fun onNotNowClicked(v: View?) {
        navigator.finishActivity()
    }

    private fun onCloseClicked(v: View?) {
        navigator.finishActivity()
    }

    private fun initService() {
        service = ConfirmScanService()
    }

    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {

            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
            findViewById<Button>(R.id.submitButton).isEnabled = false
            findViewById<Button>(R.id.notNowButton).isEnabled = false
        } else {
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE

            findViewById<Button>(R.id.submitButton).isEnabled = true
            findViewById<Button>(R.id.notNowButton).isEnabled = true
        }
    }

    private fun openRequestSent() {

        // Needs mailerName and imagePath to be non-null, and the !! throws otherwise. Both success
        // events are reported after navigation has started.
        navigator.openRequestSent(request.mailerName!!, request.imagePath!!, originalImagePath, imageState)

        tracking.reportScanMailSendSucceeded()
        tracking.reportScanMailSucceeded()
    }

    private fun showErrorDialog() {

        // Re-enables the buttons so the user can submit again after closing the dialog.
        setLoading(false)

        tracking.reportScanMailSendFailed()

        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_ooops)
                .setMessage("There was an error sending your request.")
                .setPositiveButton(android.R.string.ok) { dialog, which -> dismissDialog(dialog, which) }
                .show()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {

        dialog.dismiss()
    }

    companion object {
        /**
         * Nullable arguments are added only when non-null, so hasExtra in onCreate can tell a
         * missing value from one that was given.
         */
        fun createIntent(context: Context,
                         request: UnsubscribeUploadRequest,
                         logicState: OoopsKeyCodeLogicStates,
                         originalRequestId: Int? = null,
                         imageState: HomeActivity.ImageActionState? = null,
                         originalImagePath: String? = null): Intent {
            val intent = Intent(context, OoopsActivity::class.java)

            intent.putExtra("REQUEST", request)

            intent.putExtra("LOGIC_STATE", logicState)

            if (originalRequestId != null) {

                intent.putExtra("ORIGINAL_REQUEST_ID", originalRequestId)
            }

            if (originalImagePath != null) {

                intent.putExtra("ORIGINAL_IMAGE_PATH", originalImagePath)
            }

            if (imageState != null) {
                intent.putExtra("IMAGE_STATE", imageState)
            }

            return intent
        }
    }
}
