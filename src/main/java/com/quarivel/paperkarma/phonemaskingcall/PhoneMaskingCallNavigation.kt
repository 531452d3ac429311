/*
 * Starts or finishes activities for the phone-masking screens. Every method casts its context to
 * AppCompatActivity, so it must be constructed with an activity.
 */
package com.quarivel.paperkarma.phonemaskingcall

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.home.HomeActivity

class PhoneMaskingCallNavigation(private val context: Context) {
    fun openHome() {
        val intent = HomeActivity.createIntent(context)
        (context as AppCompatActivity).startActivity(intent)
    }

    fun openMaskedCall(mailerName: String, mailerPhone: String) {
         if(context != null) {
             // createIntent takes the phone before the name, the reverse of this method's parameter
             // order.
             val intent = PhoneMaskingCallV2Activity.createIntent(context, mailerPhone, mailerName)
             (context as AppCompatActivity).startActivity(intent)
         }
    }

    /**
     * Finishes the activity this navigation was built with.
     */
    fun close() {
        (context as AppCompatActivity).finish()
    }
}
