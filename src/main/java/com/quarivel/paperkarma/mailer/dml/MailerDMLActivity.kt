/*
 * Shows a screen saying a named mailer is on a bulk do-not-mail list, and lets the user submit an
 * unsubscribe upload, skip to home, or close. Its inputs arrive as intent extras built by
 * createIntent: the upload request, a logic state, and an optional original request id, image path
 * and image state. They are written back to the saved instance state under the same keys, so they
 * survive recreation. Submit hands the request to ConfirmScanService, which answers through the
 * PresentationDataDelegate callbacks; this activity is attached as the delegate only between
 * onResume and onPause. Depending on the logic state and on whether an original request id exists,
 * a success may trigger a second confirmation call before the request-sent screen opens.
 */
package com.quarivel.paperkarma.mailer.dml

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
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
import com.quarivel.paperkarma.mailer.dml.navigation.MailerDMLNavigator
import com.quarivel.paperkarma.mailer.dml.tracking.MailerDMLTracking
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanService
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanServiceInterface
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class MailerDMLActivity : AppCompatActivity(), PresentationDataDelegate {

    lateinit var navigator: MailerDMLNavigator

    lateinit var service: ConfirmScanServiceInterface
    lateinit var request: UnsubscribeUploadRequest

    /**
     * Compared with fromConfirmScan and fromRequestDetails in the delegate callbacks to choose
     * between navigating, sending a confirmation or showing an error.
     */
    lateinit var logicState: OoopsKeyCodeLogicStates
    private var originalImagePath: String? = null
    private var imageState: HomeActivity.ImageActionState? = null
    private var originalRequestId: Int? = null
    /**
     * Set once the follow-up confirmation call is issued, so the next UnsubscribeResponse
     * navigates on instead of confirming again.
     */
    private var confirmSent = false

    private val tracking = MailerDMLTracking()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mailer_dml)
        setSupportActionBar(findViewById<Toolbar>(R.id.l2))

        if (savedInstanceState != null) {
            // onSaveInstanceState always writes REQUEST, so a bundle saved by this activity has it
            // for the non-null unwrap.
            request = savedInstanceState.getParcelable("REQUEST")!!
            originalImagePath = savedInstanceState.getString("ORIGINAL_IMAGE_PATH")
            // Optional values are read only when their key is present, matching
            // onSaveInstanceState, which writes them only when non-null; otherwise they stay null.
            if (savedInstanceState.containsKey("IMAGE_STATE")) {
                imageState = savedInstanceState.getSerializable("IMAGE_STATE") as HomeActivity.ImageActionState?
            }
            logicState = savedInstanceState.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates
            // Checking the key first keeps a missing id null instead of getInt's default of 0.
            if (savedInstanceState.containsKey("ORIGINAL_REQUEST_ID")) {
                originalRequestId = savedInstanceState.getInt("ORIGINAL_REQUEST_ID")
            }
        } else {
            request = intent.getParcelableExtra("REQUEST")!!
            originalImagePath = intent.getStringExtra("ORIGINAL_IMAGE_PATH")
            if (intent.hasExtra("IMAGE_STATE")) {
                imageState = intent.getSerializableExtra("IMAGE_STATE") as HomeActivity.ImageActionState?
            }
            // createIntent always puts this extra, so intents built there satisfy the non-null
            // cast.
            logicState = intent.getSerializableExtra("LOGIC_STATE") as OoopsKeyCodeLogicStates
            if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
                originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
            }
        }

        navigator = MailerDMLNavigator(this)
        setupViews()
        // The service must exist before onResume runs, because onResume attaches this activity to
        // it as the delegate.
        initService()
        tracking.trackScreenView()
    }

    override fun onPause() {
        // Paired with setDelegate in onResume, so the callbacks are wired to this activity only
        // while it is in the foreground.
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
        originalImagePath?.let { outState.putString("ORIGINAL_IMAGE_PATH", it) }
        imageState?.let { outState.putSerializable("IMAGE_STATE", it) }
        originalRequestId?.let { outState.putInt("ORIGINAL_REQUEST_ID", it) }
        super.onSaveInstanceState(outState)
    }

    private fun setupViews() {
        // Falls back to "Company" when the request has no mailer name.
        val mailerName = request.mailerName ?: "Company"
        with(findViewById<TextView>(R.id.j2)) {
            text = mailerName
        }

        val companyName = getString(R.string.company_name_is_on_our_bulk_do_not_mail_list, mailerName)
        val companyNameSpannable = SpannableStringBuilder(companyName)
        val colorSpan = ForegroundColorSpan(Color.rgb(54, 122, 214))
        // The span starts at index 0 and covers the mailer name's length, or 7 (the length of
        // "Company") when mailerName is null. With "Acme" it colors characters 0 to 3.
        companyNameSpannable.setSpan(colorSpan, 0, request.mailerName?.length ?: 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.G).text = companyNameSpannable

        findViewById<Button>(R.id.b2).setOnClickListener { onSubmitClicked(it) }
        findViewById<Button>(R.id.y).setOnClickListener { onSkipClicked(it) }
        findViewById<ImageView>(R.id.o).setOnClickListener { onCloseClicked(it) }
    }

    /**
     * Uploads the unsubscribe request.
     */
    private fun onSubmitClicked(view: View) {
        // Disables submit and skip while the upload runs. Only showSendError calls
        // setLoading(false) again, so on success they stay disabled while navigation proceeds.
        setLoading(true)
        service.uploadUnsubscribe(request)
    }

    private fun onSkipClicked(view: View) {
        navigator.openHome()
    }

    private fun onCloseClicked(view: View) {
        navigator.closeActivity()
    }

    private fun initService() {
        service = ConfirmScanService()
    }

    /*
     * Views Help
     */
    private fun setLoading(loading: Boolean) {
        // The D0 overlay and the two action buttons toggle together, while the close icon stays
        // clickable.
        if (loading) {
            findViewById<RelativeLayout>(R.id.D0).visibility = View.VISIBLE
            findViewById<Button>(R.id.b2).isEnabled = false
            findViewById<Button>(R.id.y).isEnabled = false
        } else {
            findViewById<RelativeLayout>(R.id.D0).visibility = View.GONE
            findViewById<Button>(R.id.b2).isEnabled = true
            findViewById<Button>(R.id.y).isEnabled = true
        }
    }

    /*
     * PresentationDataDelegate
     */

    override fun onLoaded() {}

    override fun onDataReceived(data: Any?) {
        // Only UnsubscribeResponse payloads act; any other data is ignored.
        if (data is UnsubscribeResponse) {
            // Coming from confirm scan, any response navigates. Otherwise the first response sends
            // a confirmation when an original id exists, and the response to that confirmation
            // navigates. Example: fromRequestDetails with id 42 runs upload, then
            // requestUnsubscribe(42, true), then the request-sent screen. Without an id, the first
            // response navigates.
            if (logicState == OoopsKeyCodeLogicStates.fromConfirmScan) {
                proceedAfterSuccess()
            } else if (confirmSent) {
                proceedAfterSuccess()
            } else if (originalRequestId != null) {
                // Send a confirmation for the request.
                confirmSent = true
                // confirmSent is set before the call, so the response it produces is routed to
                // proceedAfterSuccess.
                service.requestUnsubscribe(originalRequestId!!, true)
            } else {
                proceedAfterSuccess()
            }
        }
    }

    // If sending the unsubscribe request fails, shows an error dialog.
    override fun onError(error: PKError) {
        // Auth errors are handled first, whatever the logic state, and the loading overlay is left
        // as it is.
        if (AuthHelper.isAuthError(error)) {
            AuthHelper.showAuthErrorDialog(this, error)
        } else if (logicState == OoopsKeyCodeLogicStates.fromConfirmScan) {
            showSendError()
        } else if (logicState == OoopsKeyCodeLogicStates.fromRequestDetails) {
            if (!confirmSent) {
                showSendError()
            } else {
                // An error on the confirmation call still moves on, because the upload itself
                // already returned a response.
                proceedAfterSuccess()
            }
        }
    }

    private fun showSendError() {
        // Re-enables the buttons before the dialog opens, so the user can retry submit or skip
        // after dismissing it.
        setLoading(false)
        tracking.trackSendFailed()
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_ooops)
                .setMessage("There was an error sending your request.")
                .setPositiveButton(android.R.string.ok) { dialog, which -> dismissDialog(dialog, which) }
                .show()
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * After we successfully uploaded an unsubscribe request, proceeds with
     * showing request sent to the user.
     * It also sends analytics.
     */
    private fun proceedAfterSuccess() {
        // Requires a non-null mailerName and imagePath on the request; the original image path and
        // image state are passed through as received, possibly null.
        navigator.openRequestSent(request.mailerName!!, request.imagePath!!, originalImagePath, imageState)
        // The send and scan success events are both recorded after navigation starts.
        tracking.trackSendSucceeded()
        tracking.trackScanSucceeded()
    }

    override fun onBackPressed() {
        // Back uses the same navigator close as the close icon, and the default back handling is
        // not invoked.
        navigator.closeActivity()
    }

    companion object {
        fun createIntent(context: Context,
                         request: UnsubscribeUploadRequest,
                         logicState: OoopsKeyCodeLogicStates,
                         originalRequestId: Int? = null,
                         imageState: HomeActivity.ImageActionState? = null,
                         originalImagePath: String? = null): Intent {
            val intent = Intent(context, MailerDMLActivity::class.java)
            intent.putExtra("REQUEST", request)
            intent.putExtra("LOGIC_STATE", logicState)
            // Optional arguments are put only when non-null, which is what lets onCreate use
            // hasExtra to tell an absent value from a present one.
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
