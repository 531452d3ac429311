/*
 * Runs a masked phone-call screen. It reads the upload request and mailer phone from saved state
 * or the launch intent and sets up audio for a voice call. Once microphone permission is held, it
 * asks PhoneMaskingCallService for an access token. The result comes back through the
 * PresentationDataDelegate callbacks, and the activity is registered as delegate only between
 * onResume and onPause. Four floating buttons drive the screen: call opens a dialog whose entry is
 * stored in callParams and switches to the active-call layout with a running timer, and hangup
 * plays a disconnect sound and restores the idle layout.
 */
package com.quarivel.paperkarma.phonemaskingcall

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.request.TwilioAccessTokenRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.service.phonemaskingcall.PhoneMaskingCallService
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

class PhoneMaskingCallActivity: AppCompatActivity(), PresentationDataDelegate
{
    // Set only by onDataReceived when the service delivers a String, and null until then.
    private var accessToken: String? = null
    private lateinit var notificationManager: NotificationManager
    // Obtained in onCreate and released in onDestroy. The hangup handler and onDestroy assert it
    // non-null, which holds once onCreate has run.
    private var soundPoolManager: SoundPoolManager? = null
    private var audioManager: AudioManager? = null
    // Holds the dialog opened by the call button so that onCallConfirmed can dismiss it.
    private var callDialog: AlertDialog? = null
    // This and mailerPhone are set in onCreate from saved state or intent extras under "REQUEST"
    // and "MAILER_PHONE". They are written back under the same keys in onSaveInstanceState.
    lateinit var request: UnsubscribeUploadRequest
    lateinit var mailerPhone: String

    private val navigation = PhoneMaskingCallNavigation(this)
    private var lastAudioMode = AudioManager.MODE_INVALID

    // Receives the "to" value typed into the call dialog.
    private var callParams = HashMap<String,String>()

    private val callService = PhoneMaskingCallService()

    companion object {
        private const val logTag = "VoiceActivity"
        private const val defaultIdentity = "alice"
        // Request code sent with the microphone permission request and matched in
        // onRequestPermissionsResult.
        private const val REQUEST_RECORD_AUDIO = 1

        private val configValue: String = Constants.baseUrl
    }

    // Each make...Listener factory wraps a handler that receives this activity. All four factories
    // are attached to their buttons in onCreate.
    private fun makeCallButtonListener(): View.OnClickListener {
        return View.OnClickListener { v -> showCallDialog(this, v) }
    }

    // A new dialog is built on every tap and kept in callDialog, replacing any earlier one.
    private fun showCallDialog(activity: PhoneMaskingCallActivity, v: View) {
        this.callDialog = activity.buildCallDialog(makeCallConfirmListener(), activity)
        this.callDialog?.show()
    }

    private fun makeCallConfirmListener(): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { dialog, which -> onCallConfirmed(this, dialog, which) }
    }

    private fun onCallConfirmed(activity: PhoneMaskingCallActivity, dialog: DialogInterface?, which: Int) {
        // The cast holds because buildCallDialog returns an android.app.AlertDialog, whose
        // inflated view contains the EditText with id content. An empty entry is stored as an
        // empty string.
        val to = (dialog as AlertDialog).findViewById<EditText>(R.id.content).text.toString()
        this.callParams["to"] = to

        activity.showActiveCallUi()
        // Asserts callDialog non-null, which holds because showCallDialog set it before this
        // dialog could be confirmed.
        this.callDialog!!.dismiss()
    }

    private fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun resetAfterHangup() {
    }

    // Restores the idle layout: only the call button stays visible. The mic icon and speaker tint
    // go back to their defaults, and the timer is hidden and stopped. Called from onCreate and
    // after hangup.
    private fun resetUI() {
        findViewById<FloatingActionButton>(R.id.call_action_fab).show()

        findViewById<FloatingActionButton>(R.id.mic_action_fab).setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.ic_mic_white_24dp)
        )
        findViewById<FloatingActionButton>(R.id.speaker_action_fab).hide()
        findViewById<FloatingActionButton>(R.id.speaker_action_fab).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.v2_green_light))
        findViewById<FloatingActionButton>(R.id.mic_action_fab).hide()
        findViewById<FloatingActionButton>(R.id.hangup_action_fab).hide()
        findViewById<Chronometer>(R.id.call_chronometer).visibility = View.INVISIBLE
        findViewById<Chronometer>(R.id.call_chronometer).stop()
    }

    // Plays the disconnect sound first, then resets the layout.
    private fun onHangupClicked(activity: PhoneMaskingCallActivity, v: View) {
        soundPoolManager!!.playDisconnectSound()
        activity.resetUI()
        activity.resetAfterHangup()
    }

    private fun makeHangupListener(): View.OnClickListener {
        return View.OnClickListener { v -> onHangupClicked(this, v) }
    }

    private fun handleSpeakerToggle() {
    }

    private fun makeSpeakerListener(): View.OnClickListener {
        return View.OnClickListener { v -> onSpeakerClicked(this, v) }
    }

    private fun onSpeakerClicked(activity: PhoneMaskingCallActivity, v: View) {
        activity.handleSpeakerToggle()
    }

    private fun handleMicToggle() {
    }

    private fun makeMicListener(): View.OnClickListener {
        return View.OnClickListener { v -> onMicClicked(this, v) }
    }

    private fun onMicClicked(activity: PhoneMaskingCallActivity, v: View) {
        activity.handleMicToggle()
    }

    // A snackbar is shown only when the system reports a rationale is due, and in that case no new
    // request is made. Otherwise the system prompt opens and its answer arrives in
    // onRequestPermissionsResult.
    private fun requestRecordAudioPermission() {
        val requiredPermission = Manifest.permission.RECORD_AUDIO

        /// Check if user has previously denied the permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission)) {
            Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.coordinator_layout),
                "Microphone permissions needed. Please allow in your application settings.",
                Snackbar.LENGTH_LONG
            ).show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(requiredPermission), REQUEST_RECORD_AUDIO)
        }
    }

    // Not cancelable, so back presses and outside touches do not close it; only Call or Cancel
    // does. Call triggers the given listener, which reads the typed text from the EditText with id
    // content.
    fun buildCallDialog(listener: DialogInterface.OnClickListener, context: Context): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(R.drawable.ic_call_black_24dp)
        builder.setTitle("Call")
        builder.setPositiveButton("Call", listener)
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }
        builder.setCancelable(false)
        val factory = LayoutInflater.from(context)
        val view = factory.inflate(R.layout.dialog_call, null)
        val input = view.findViewById<EditText>(R.id.content)
        input.hint = "client identity or phone number"
        builder.setView(view)
        return builder.create()
    }

    private fun requestAccessToken(){
        // The identity is fixed to "alice". The result arrives through onDataReceived or onError,
        // because this activity is the service delegate.
        val tokenRequest = TwilioAccessTokenRequest(defaultIdentity)
        callService.requestAccessToken(tokenRequest)

    }

    // Mirrors resetUI: it hides the call button and shows hangup, speaker, mic and the timer.
    private fun showActiveCallUi() {
        findViewById<FloatingActionButton>(R.id.call_action_fab).hide()

        findViewById<FloatingActionButton>(R.id.hangup_action_fab).show()
        findViewById<FloatingActionButton>(R.id.speaker_action_fab).show()
        findViewById<FloatingActionButton>(R.id.mic_action_fab).show()
        findViewById<Chronometer>(R.id.call_chronometer).visibility = View.VISIBLE

        // Start the call timer from now
        findViewById<Chronometer>(R.id.call_chronometer).base = SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.call_chronometer).start()
    }

    override fun onLoaded() {
    }

    // Only String payloads are kept as the token. Null or any other type is ignored without a log.
    override fun onDataReceived(data: Any?) {

        if (data is String) {
            accessToken = data;
            Log.d(logTag,"Access token received")
        }
    }

    // Every service error is logged and shown through the auth error dialog.
    override fun onError(error: PKError) {
        Log.d(logTag,"Twilio Access token error")
        AuthHelper.showAuthErrorDialog(this, error)
    }

    // Back closes the screen by finishing it through navigation rather than calling the superclass
    // handler.
    override fun onBackPressed() {
        this.navigation.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_voice)


        // Keeps the screen on during a call, lets the activity appear over the lock screen and
        // turns the display on.
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        findViewById<FloatingActionButton>(R.id.call_action_fab).setOnClickListener(makeCallButtonListener())
        findViewById<FloatingActionButton>(R.id.hangup_action_fab).setOnClickListener(makeHangupListener())
        findViewById<FloatingActionButton>(R.id.speaker_action_fab).setOnClickListener(makeSpeakerListener())
        findViewById<FloatingActionButton>(R.id.mic_action_fab).setOnClickListener(makeMicListener())
        this.notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.soundPoolManager = SoundPoolManager.getOrCreate(this)
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so the values survive recreation. The !!
            // assertions throw if either key is missing.
            this.request = savedInstanceState.getParcelable("REQUEST")!!
            this.mailerPhone = savedInstanceState.getString("MAILER_PHONE")!!
        } else {
            this.request = intent.getParcelableExtra("REQUEST")!!
            this.mailerPhone = intent.getStringExtra("MAILER_PHONE")!!
        }

        /*
         * Set up the audio device.
         */
        this.audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Speakerphone starts on, and the menu toggles it. Volume keys adjust the voice-call
        // stream while this screen is in front.
        this.audioManager!!.isSpeakerphoneOn = true
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        /*
         * Update the UI
         */
        resetUI()

        // The token is requested when microphone permission is granted, here or in onRequestPermissionsResult.
        if (!hasRecordAudioPermission()) {
            requestRecordAudioPermission()
        } else {
            requestAccessToken()
        }



    }

    // The token is requested only when the code matches and the permission is actually held now.
    // On a denial nothing further happens and no token is fetched.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RECORD_AUDIO && hasRecordAudioPermission()) requestAccessToken()
    }

    // Keys must match the ones read in onCreate.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("REQUEST", request)
        outState.putString("MAILER_PHONE", mailerPhone)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_phone_masking_call, menu)
        return true
    }

    override fun onDestroy() {
        this.soundPoolManager!!.release()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }

    // menu_speaker flips speakerphone and swaps the icon: phonelink ring when off, volume up when
    // on. Always returns true, so no item falls through to superclass handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.menu_speaker -> {
                if (this.audioManager!!.isSpeakerphoneOn) {
                    this.audioManager!!.isSpeakerphoneOn = false;
                    item.setIcon(R.drawable.ic_phonelink_ring_white_24dp);
                } else {
                    this.audioManager!!.isSpeakerphoneOn = true;
                    item.setIcon(R.drawable.ic_volume_up_white_24dp);
                }
            }
        }

        return true
    }

    override fun onPause() {
        // Detaches from the service before the activity leaves the foreground, pairing with
        // setDelegate in onResume.
        this.callService.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        callService.setDelegate(this)

    }


}
