/*
 * Base activity that offers itself to Apptentive as the current activity only while resumed: it
 * registers in onResume and unregisters in onPause before the superclass pause runs.
 */
package com.quarivel.paperkarma.util.presentation

import android.annotation.SuppressLint
import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import apptentive.com.android.feedback.Apptentive
import apptentive.com.android.feedback.ApptentiveActivityInfo

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(),
    ApptentiveActivityInfo {

    override fun onResume(){
        super.onResume()
        Apptentive.registerApptentiveActivityInfoCallback(this)
    }

    override fun onPause() {
        Apptentive.unregisterApptentiveActivityInfoCallback()
        super.onPause()
    }

    override fun getApptentiveActivityInfo(): Activity {
        return this
    }
}
