// Stand-in for Apptentive's apptentive.com.android.feedback.ApptentiveActivityInfo (the library is not served; see
// Apptentive.kt): how an activity offers itself to Apptentive while it is in the foreground.
package apptentive.com.android.feedback

import android.app.Activity

interface ApptentiveActivityInfo {
    fun getApptentiveActivityInfo(): Activity
}
