/*
 * Shows a scam warning screen for the mailer named in an unsubscribe upload request, with buttons
 * to go home, contact support or close. On first start its state comes from the intent built by
 * createIntent. After recreation it comes from the bundle written in onSaveInstanceState. Both
 * sources use the same keys, and each must contain the request and the logic state. Clicks go
 * through MailerScamNavigation, and screen and support views are reported through
 * MailerScamTracking.
 */
package com.quarivel.paperkarma.mailer.scam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import apptentive.com.android.feedback.Apptentive

import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity.ImageActionState
import com.quarivel.paperkarma.mailer.scam.navigation.MailerScamNavigation
import com.quarivel.paperkarma.mailer.scam.tracking.MailerScamTracking
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.util.presentation.BaseActivity
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class MailerScamActivity: BaseActivity() {

    /**
     * Created in onCreate with this activity as its context, because its methods cast that context
     * to AppCompatActivity.
     */
    lateinit var navigator: MailerScamNavigation

    lateinit var request: UnsubscribeUploadRequest
    lateinit var logicState: OoopsKeyCodeLogicStates

    /**
     * These three optional values are restored in onCreate and written back in
     * onSaveInstanceState, so they survive recreation.
     */
    private var originalRequestId: Int? = null
    private var originalImagePath: String? = null
    private var imageState: ImageActionState? = null

    private val tracking = MailerScamTracking()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mailer_scam)
        setSupportActionBar(findViewById(R.id.toolbar))

        navigator = MailerScamNavigation(this)

        // A non-null bundle means the activity is being recreated, so the saved state is used
        // instead of the intent extras.
        savedInstanceState?.let {
            // Throws if REQUEST is absent; onSaveInstanceState always writes it before the bundle
            // can come back here.
            request = it.getParcelable("REQUEST")!!
            originalImagePath = it.getString("ORIGINAL_IMAGE_PATH")

            // IMAGE_STATE is always saved, possibly as null, so the key check plus the nullable
            // cast leave imageState null in that case.
            if (it.containsKey("IMAGE_STATE")) {
                imageState = it.getSerializable("IMAGE_STATE") as ImageActionState?
            }

            logicState = it.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates

            // The id is saved only when non-null, so the key's presence separates a missing id
            // from a real one.
            if (it.containsKey("ORIGINAL_REQUEST_ID")) {
                originalRequestId = it.getInt("ORIGINAL_REQUEST_ID")
            }
        } ?: run {
            // First launch: createIntent always adds REQUEST and LOGIC_STATE, so the !! and the
            // non-null cast hold for intents built there.
            request = intent.getParcelableExtra("REQUEST")!!
            originalImagePath = intent.getStringExtra("ORIGINAL_IMAGE_PATH")

            if (intent.hasExtra("IMAGE_STATE")) {
                imageState = intent.getSerializableExtra("IMAGE_STATE") as ImageActionState?
            }

            logicState = intent.getSerializableExtra("LOGIC_STATE") as OoopsKeyCodeLogicStates

            if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
                // The default of 0 is never returned because hasExtra was checked first.
                originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
            }
        }

        setupViews()

        tracking.trackMailerScamScreenView()
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.mailerNameText)
            .text = request.mailerName

        findViewById<Button>(R.id.homeButton)
            .setOnClickListener { navigator.openHome() }

        // Apptentive's answer on whether the message center can be shown is passed to
        // onSupportAvailable, which opens it or shows a snackbar.
        findViewById<Button>(R.id.supportButton)
            .setOnClickListener { Apptentive.canShowMessageCenter { canShow -> onSupportAvailable(canShow) } }

        findViewById<ImageView>(R.id.closeButton)
            .setOnClickListener { navigator.finish() }
    }

    private fun onSupportAvailable(canShow: Boolean) {
        if (canShow) {
            tracking.trackProfileSupportScreen()
            Apptentive.showMessageCenter()
        } else {
            // The snackbar is attached to the support button that triggered the check.
            Snackbar.make(findViewById<Button>(R.id.supportButton), "Support can't be reached at the moment. Please, try later.", Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("REQUEST", request)
        outState.putString("ORIGINAL_IMAGE_PATH", originalImagePath)
        // putSerializable accepts null, so an absent image state is stored as an explicit null
        // entry under the key.
        outState.putSerializable("IMAGE_STATE", imageState)
        outState.putSerializable("LOGIC_STATE", logicState)
        originalRequestId?.let { outState.putInt("ORIGINAL_REQUEST_ID", it) }
        super.onSaveInstanceState(outState)
    }

    companion object {

        /**
         * Only non-null optional arguments become extras, which is what the hasExtra checks in
         * onCreate rely on.
         */
        fun createIntent(context: Context,
                         request: UnsubscribeUploadRequest,
                         logicState: OoopsKeyCodeLogicStates,
                         originalRequestId: Int? = null,
                         imageActionState: ImageActionState? = null,
                         originalImagePath: String? = null): Intent =
            Intent(context, MailerScamActivity::class.java).apply {
                putExtra("REQUEST", request)
                putExtra("LOGIC_STATE", logicState)
                originalRequestId?.let {
                    putExtra("ORIGINAL_REQUEST_ID", it)
                }
                originalImagePath?.let {
                    putExtra("ORIGINAL_IMAGE_PATH", it)
                }
                imageActionState?.let {
                    putExtra("IMAGE_STATE", it)
                }
            }

    }


}
