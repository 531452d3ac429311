/*
 * Shows one mailer's name and a call-now button labelled with a phone number. Tapping the button
 * only opens a dialog saying the feature is not yet available, and the close icon finishes the
 * screen through MailerPhoneNavigation. Inputs arrive in the intent built by createIntent and are
 * written back to the saved-instance bundle under the same keys, so onCreate reads either source
 * alike. REQUEST, LOGIC_STATE and MAILER_PHONE are required; the image path, image state and
 * original request id are optional.
 */
package com.quarivel.paperkarma.mailer.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.mailer.phone.navigation.MailerPhoneNavigation
import com.quarivel.paperkarma.mailer.phone.tracking.MailerPhoneTracking
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class MailerPhoneActivity : AppCompatActivity() {

    /**
     * This placeholder is replaced in onCreate from the intent or the saved bundle, and both paths
     * demand a non-null MAILER_PHONE.
     */
    private var mailerPhone: String = "Phone Number"

    /**
     * Reads request and mailerPhone, so it must run after onCreate has restored them.
     */
    private fun setupViews() {
        findViewById<TextView>(R.id.mailerName).text = request.mailerName
        // The number fills the call_now_phone_number format string.
        findViewById<Button>(R.id.callNowButton).text = getString(R.string.call_now_phone_number, mailerPhone)
        findViewById<Button>(R.id.callNowButton).setOnClickListener { showUnavailableDialog(it) }
        findViewById<ImageView>(R.id.closeButton).setOnClickListener { onCloseClick(it) }
    }

    private fun showUnavailableDialog(view: View) {
        AlertDialog.Builder(this)
            .setTitle("Feature unavailable")
            .setMessage("The phone feature to mask calls to unwanted mailers will be available in one of the next releases of the app.)")
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun onCloseClick(view: View?) {
        navigator.closeScreen()
    }

    /**
     * These lateinit fields are assigned in onCreate, and reading them before that throws.
     */
    lateinit var navigator: MailerPhoneNavigation
    lateinit var request: UnsubscribeUploadRequest
    private var originalImagePath: String? = null
    private var imageState: HomeActivity.ImageActionState? = null
    lateinit var logicState: OoopsKeyCodeLogicStates
    /**
     * Nullable so that "absent" stays apart from 0, because a missing int key would otherwise read
     * as 0.
     */
    private var originalRequestId: Int? = null
    private val tracking = MailerPhoneTracking()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mailer_phone)
        setSupportActionBar(findViewById(R.id.toolbar))
        navigator = MailerPhoneNavigation(this)
        // A non-null bundle means the activity is being recreated, so state comes from
        // onSaveInstanceState rather than the launching intent.
        if (savedInstanceState != null) {
            // The !! makes a missing request crash here.
            request = savedInstanceState.getParcelable("REQUEST")!!
            originalImagePath = savedInstanceState.getString("ORIGINAL_IMAGE_PATH")
            // onSaveInstanceState always writes IMAGE_STATE, possibly as null, so the cast keeps
            // the nullable type.
            if (savedInstanceState.containsKey("IMAGE_STATE")) {
                imageState = savedInstanceState.getSerializable("IMAGE_STATE") as HomeActivity.ImageActionState?
            }
            logicState = savedInstanceState.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates
            if (savedInstanceState.containsKey("ORIGINAL_REQUEST_ID")) {
                originalRequestId = savedInstanceState.getInt("ORIGINAL_REQUEST_ID")
            }
            mailerPhone = savedInstanceState.getString("MAILER_PHONE")!!
        } else {
            request = intent.getParcelableExtra("REQUEST")!!
            originalImagePath = intent.getStringExtra("ORIGINAL_IMAGE_PATH")
            if (intent.hasExtra("IMAGE_STATE")) {
                imageState = intent.getSerializableExtra("IMAGE_STATE") as HomeActivity.ImageActionState?
            }
            logicState = intent.getSerializableExtra("LOGIC_STATE") as OoopsKeyCodeLogicStates
            if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
                // The default 0 is never returned, because hasExtra was checked first.
                originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
            }
            mailerPhone = intent.getStringExtra("MAILER_PHONE")!!
        }
        setupViews()
        tracking.trackMailerPhoneScreenView()
    }

    /**
     * Uses the same keys as createIntent so the restore branch in onCreate matches the intent
     * branch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("MAILER_PHONE", mailerPhone)
        outState.putParcelable("REQUEST", request)
        outState.putString("ORIGINAL_IMAGE_PATH", originalImagePath)
        outState.putSerializable("IMAGE_STATE", imageState)
        outState.putSerializable("LOGIC_STATE", logicState)
        // The id is written only when present, matching the containsKey check on restore.
        originalRequestId?.let { outState.putInt("ORIGINAL_REQUEST_ID", it) }
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Optional values are added only when non-null, so the hasExtra checks in onCreate leave
         * them unset when absent.
         */
        fun createIntent(
                context: Context,
                request: UnsubscribeUploadRequest,
                logicState: OoopsKeyCodeLogicStates,
                phone: String,
                originalRequestId: Int? = null,
                imageState: HomeActivity.ImageActionState? = null,
                originalImagePath: String? = null
        ): Intent {
            return Intent(context, MailerPhoneActivity::class.java)
                    .putExtra("REQUEST", request)
                    .putExtra("LOGIC_STATE", logicState)
                    .putExtra("MAILER_PHONE", phone).apply {
                        apply {
                            originalRequestId?.let { putExtra("ORIGINAL_REQUEST_ID", it) }
                            originalImagePath?.let { putExtra("ORIGINAL_IMAGE_PATH", it) }
                            imageState?.let { putExtra("IMAGE_STATE", it) }
                        }
                    }
        }
    }
}
