/*
 * Shows the info screen before a masked call. It explains, with two phrases in bold, that the
 * mailer needs sensitive information by phone. Mailer name and phone come from saved state or the
 * launch intent and are passed to PhoneMaskingCallNavigation when the call button is tapped. A
 * home image leads back to the home screen.
 */
package com.quarivel.paperkarma.phonemaskingcall

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.phonemaskingcall.tracking.PhoneMaskingCallTracking

class PhoneMaskingCallInfoActivity: AppCompatActivity() {

    lateinit var navigator: PhoneMaskingCallNavigation
    private val tracking = PhoneMaskingCallTracking()

    //data
    private var phoneNumber: String = "Phone Number"
    /**
     * Both placeholder defaults are replaced in onCreate before any listener can read them.
     */
    private var mailerName: String = "Company"

    /**
     * Bolds the first occurrence of each phrase, found with indexOf, so each phrase must appear in
     * into. For example, with into "Make a phone call now" and phrase "phone call", start is 7 and
     * end is 17.
     */
    private fun applyBoldSpans(phrases: ArrayList<String>, into: String): Spanned {
        val spannable = SpannableStringBuilder(into)
        phrases.forEach { phrase ->
            val start = into.indexOf(phrase)
            val end = start + phrase.length
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * Fills the message, then wires the buttons. Navigator must already be set, as onCreate
     * ensures.
     */
    private fun setupListeners() {

        populateMessage()

        // Call button click listener
        findViewById<Button>(R.id.start_call_button).setOnClickListener { view ->
            this.navigator.openMaskedCall(this.mailerName, this.phoneNumber)
        }

        // Home button click listener
        findViewById<ImageView>(R.id.home_image).setOnClickListener { view ->
            this.navigator.openHome()
        }
    }

    private fun populateMessage(){

        // Both phrases must appear verbatim inside the message text for applyBoldSpans to find
        // them.
        val bold_call = getString(R.string.bold__phone_call)
        val bold_sensitive_information = getString(R.string.bold__sensitive_information)

        val text = getString(R.string.this_mailer_requires_sensitive_info)

        val phrases = arrayListOf(
            bold_call, bold_sensitive_information
        )

        findViewById<TextView>(R.id.sensitive_info_text).setText(applyBoldSpans(phrases, text))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_masking_call_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        this.navigator = PhoneMaskingCallNavigation(this)

        // Keys match those written in onSaveInstanceState. The !! assertions throw if an extra or
        // saved value is missing.
        if (savedInstanceState != null) {
            this.mailerName = savedInstanceState.getString("MAILER_NAME")!!
            this.phoneNumber = savedInstanceState.getString("MAILER_PHONE")!!
        }else{
            this.phoneNumber = intent.getStringExtra("MAILER_PHONE")!!
            this.mailerName = intent.getStringExtra("MAILER_NAME")!!
        }

        setupListeners()
        tracking.stopTracking()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("MAILER_NAME", mailerName)
        outState.putString("MAILER_PHONE", phoneNumber)
        super.onSaveInstanceState(outState)
    }

    companion object {

    }
}
