/*
 * Shows the call screen for a phone number and mailer name, which it reads from saved state or
 * from the launching intent. It asks for the microphone permission and then asks callService for
 * an access token. The activity registers as the service's delegate in onResume and detaches in
 * onPause, so onDataReceived and onError report back only while it is resumed. setUiState is the
 * single place that enables buttons and restyles the screen. The SoundPoolManager shared instance
 * is taken in onCreate and released in onDestroy.
 */
package com.quarivel.paperkarma.phonemaskingcall

import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.request.TwilioAccessTokenRequest
import com.quarivel.paperkarma.phonemaskingcall.tracking.PhoneMaskingCallTracking
import com.quarivel.paperkarma.service.phonemaskingcall.PhoneMaskingCallService
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import kotlinx.android.synthetic.main.activity_phone_masking_call.*

/*
 * Requests a Twilio access token and shows the phone masking call screen
 */
class PhoneMaskingCallV2Activity : AppCompatActivity(), PresentationDataDelegate {

    // onCreate always overwrites this default, from saved state or from the intent extra.
    private var mailerName: String = "Company"

    // Set in onCreate before any other use and written out in onSaveInstanceState; reading it
    // before onCreate throws UninitializedPropertyAccessException.
    lateinit var phone: String

    // Built in onCreate; the close button, the back key and the error dialog all navigate through
    // it.
    lateinit var navigator: PhoneMaskingCallNavigation

    /*
     * Twilio access token received from the call service
     */
    private var accessToken: String? = null

    // Assigned in onCreate before setupListeners runs, because the speaker listener dereferences
    // it with !!.
    private var audioManager: AudioManager? = null
    private var previousAudioMode: Int = -2
    private var mailerExtras: HashMap<String, String> = HashMap()

    /*
     * Plays the call sounds
     */
    private var soundPoolManager: SoundPoolManager? = null


    // Assigned in onCreate.
    private var notificationManager: NotificationManager? = null

    /** Tracking delegate */
    private val tracking = PhoneMaskingCallTracking()

    /** Service that requests the Twilio access token */
    private val callService = PhoneMaskingCallService()

    /*
     * The UI state enum
     */
    enum class PhoneUIState {
        // setUiState gives each value its own set of button flags and styles.
        INITIALISING, READY, CALL_PLACED, CALL_IN_PROGRESS, CALL_FINISHED
    }

    companion object {
        /**
         * Create instance intent
         */
        fun createIntent(context: Context, phone: String, mailerName: String): Intent {
            // The extra keys must match the ones onCreate reads; onCreate applies !! to them, so a
            // missing extra throws there.
            val intent = Intent(context, PhoneMaskingCallV2Activity::class.java)
            intent.putExtra("MAILER_NAME", mailerName)
            intent.putExtra("MAILER_PHONE", phone)
            return intent
        }
    }

    /*
    * Start/stop the ringing animation of the phone icon
    */
    private fun setRingingAnimation(isRinging: Boolean) {
        if (isRinging) {
            // A fresh animation is loaded on each call; clearAnimation in the else branch stops
            // it.
            val animation = AnimationUtils.loadAnimation(this, R.anim.phone_ringing)
            phoneIcon.startAnimation(animation)
        } else {
            phoneIcon.clearAnimation()
        }
    }

    // Checked both in onCreate and again after the permission dialog returns.
    private fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this,
                RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestRecordAudioPermission() {
        // When a rationale is due, no request is made and only the snackbar appears, so the screen
        // stays in INITIALISING.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, RECORD_AUDIO)) {
            val message = "Microphone permissions needed. Please allow in your application settings."
            Snackbar.make(callButton, message, Snackbar.LENGTH_LONG).show()
        } else {
            // The request code 114 has to match the check in onRequestPermissionsResult, or the
            // token is never requested.
            ActivityCompat.requestPermissions(this, kotlin.arrayOf(RECORD_AUDIO), 114)
        }
    }

    private fun requestAccessToken() {
        val requestModel = TwilioAccessTokenRequest(identity = "alice")
        // The service reports to the delegate it currently holds, which this activity sets in
        // onResume, through onDataReceived or onError.
        callService.requestAccessToken(requestModel)
    }

    /*
    * Setup the button listeners
    */
    private fun setupListeners() {
        // Every button starts disabled, and only a received token moves the screen on to READY.
        setUiState(PhoneUIState.INITIALISING)
        micButton.setOnClickListener {

        }
        speakerButton.setOnClickListener {
            // Toggles speakerphone, then styles the button from the value read back, e.g. off
            // becomes on and the icon turns green.
            audioManager!!.isSpeakerphoneOn = !audioManager!!.isSpeakerphoneOn
            setSpeakerButtonStyle(audioManager!!.isSpeakerphoneOn)
        }

        callButton.setOnClickListener {
        }

        closeButton.setOnClickListener {
            navigator.openHome()
        }
    }

    /*
    * Setup the call button style
    */
    private fun setCallButtonStyle(active: Boolean) {
        // Active shows the red hang-up style; inactive shows the normal call style.
        if (active) {
            callButton.setBackgroundResource(R.drawable.rectangle_call_red)
            callButton.text = getString(R.string.hang_up)
        } else {
            callButton.setBackgroundResource(R.drawable.rectangle_login_btn)
            callButton.text = getString(R.string.call)
        }
    }

    /*
    * Setup the mic button style
    */
    private fun setMicButtonStyle(active: Boolean) {
        if (active) {
            micButton.setBackgroundResource(R.drawable.phone_maskin__mic_red_btn_selector)
        } else {
            micButton.setBackgroundResource(R.drawable.phone_masking__mic_grey_btn_selector)
        }
    }

    /*
    * Setup the phone icon style
    */
    private fun setPhoneIconStyle(active: Boolean) {
        if (active) {
            phoneIcon.setBackgroundResource(R.drawable.phone_red)
        } else {
            phoneIcon.setBackgroundResource(R.drawable.phone_green)
        }
    }

    /*
    * Setup the speaker button style
    */
    private fun setSpeakerButtonStyle(active: Boolean) {
        if (active) {
            speakerButton.setBackgroundResource(R.drawable.phone_masking__speaker_green)
        } else {
            speakerButton.setBackgroundResource(R.drawable.phone_masking__speaker_grey)
        }
    }

    /*
    * Update the UI for the given state
    */
    private fun setUiState(uiState: PhoneUIState) {
        // Each branch sets all three enable flags. CALL_PLACED and CALL_IN_PROGRESS leave the mic
        // and speaker styles untouched, so they keep whatever the toggles last set.
        when (uiState) {
            PhoneUIState.INITIALISING -> {
                Log.d("PhoneMaskingCall", "ready")
                micButton.isEnabled = false
                speakerButton.isEnabled = false
                callButton.isEnabled = false
                callStatusText.text = "Initialising Phone Masking"
                callStatusText.visibility = View.INVISIBLE
                setPhoneIconStyle(false)
                setMicButtonStyle(false)
                setSpeakerButtonStyle(false)
                setCallButtonStyle(false)
            }
            // Only the call button is enabled here.
            PhoneUIState.READY -> {
                Log.d("PhoneMaskingCall", "ready")
                micButton.isEnabled = false
                speakerButton.isEnabled = false
                callButton.isEnabled = true
                callStatusText.text = "Calling..."
                callStatusText.visibility = View.INVISIBLE
                setPhoneIconStyle(false)
                setMicButtonStyle(false)
                setSpeakerButtonStyle(false)
                setCallButtonStyle(false)
            }
            // The status text is shown and the phone icon rings only while a call is placed;
            // CALL_IN_PROGRESS hides the text and stops the ringing.
            PhoneUIState.CALL_PLACED -> {
                Log.d("PhoneMaskingCall", "call placed")
                micButton.isEnabled = true
                speakerButton.isEnabled = true
                callButton.isEnabled = true
                callStatusText.visibility = View.VISIBLE
                setPhoneIconStyle(true)
                setCallButtonStyle(true)
                setRingingAnimation(true)
            }
            PhoneUIState.CALL_IN_PROGRESS -> {
                Log.d("PhoneMaskingCall", "call in progress")
                micButton.isEnabled = true
                speakerButton.isEnabled = true
                callButton.isEnabled = true
                callStatusText.visibility = View.INVISIBLE
                setPhoneIconStyle(true)
                setCallButtonStyle(true)
                setRingingAnimation(false)
            }
            // Resets every style and stops the animation, but keeps the call button enabled.
            PhoneUIState.CALL_FINISHED -> {
                Log.d("PhoneMaskingCall", "call finished")
                micButton.isEnabled = false
                speakerButton.isEnabled = false
                callButton.isEnabled = true
                callStatusText.visibility = View.INVISIBLE
                setPhoneIconStyle(false)
                setMicButtonStyle(false)
                setSpeakerButtonStyle(false)
                setCallButtonStyle(false)
                setRingingAnimation(false)
            }
        }
    }

    // Nothing is needed when loading finishes.
    override fun onLoaded() = Unit

    // Receive twilio access token
    override fun onDataReceived(data: Any?) {
        // Non-string payloads are ignored, so the screen stays in INITIALISING.
        if (data is String) {
            accessToken = data
            setUiState(PhoneUIState.READY)
        }
    }

    // The dialog cannot be cancelled, so its OK button is the only way out, and that button
    // navigates home.
    override fun onError(error: PKError) {
        Log.d("PhoneMaskingCall", "Twilio Access token error")
        tracking.startTracking()
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_important)
                .setMessage("Currently there is a problem with initialising the connection with the phone call masking tool. We are sorry for the inconvenience. Please, try again later.")
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    navigator.openHome()
                }
                .setCancelable(false)
                .show()
        setUiState(PhoneUIState.READY)
    }

    // Back goes through the navigator and super is not called, so the default finish does not run.
    override fun onBackPressed() {
        navigator.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_masking_call)
        setSupportActionBar(toolbar)
        navigator = PhoneMaskingCallNavigation(this)

        // On re-creation, saved state takes priority over the intent; both branches apply !!, so a
        // missing value throws.
        savedInstanceState?.let {
            mailerName = savedInstanceState.getString("MAILER_NAME")!!
            phone = savedInstanceState.getString("MAILER_PHONE")!!
        } ?: apply {
            phone = intent.getStringExtra("MAILER_PHONE")!!
            mailerName = intent.getStringExtra("MAILER_NAME")!!
        }

        // Keeps the screen on and lets the activity appear over the lock screen and wake the
        // display.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Reuses the shared instance; the two sounds start loading only when a new instance is
        // built.
        soundPoolManager = SoundPoolManager.getOrCreate(this@PhoneMaskingCallV2Activity)

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // While this activity is in front, the volume keys adjust the voice-call stream.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // The token is requested when RECORD_AUDIO is granted, here or in onRequestPermissionsResult.
        // Until then the screen stays in INITIALISING.
        if (!hasRecordAudioPermission()) {
            requestRecordAudioPermission()
        } else {
            requestAccessToken()
        }

        /*
         * Setup the button listeners
         */
        setupListeners()

        // Stop tracking
        tracking.stopTracking()
    }

    override fun onDestroy() {
        // Releases the pool and clears the shared instance, so a later getOrCreate builds and
        // loads a new one.
        soundPoolManager!!.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Paired with onResume, so results that arrive while paused do not reach this activity.
        callService.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        callService.setDelegate(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The token is requested only for request 114 with the permission now granted; a denial
        // leaves the screen in INITIALISING.
        if (requestCode == 114 && hasRecordAudioPermission()) requestAccessToken()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys match the ones read back in onCreate.
        outState.putString("MAILER_NAME", mailerName)
        outState.putString("MAILER_PHONE", phone)
        super.onSaveInstanceState(outState)
    }
}
