/*
 * Handles web-service authentication failures by showing a non-cancelable dialog whose only button
 * logs the user out. Logout runs in a fixed order: all preferences are cleared, an auth_error
 * event is sent to the analytics trackers, every Realm object is deleted, custom Apptentive device
 * data is removed, and onboarding is started as a fresh task. Any other PKError passed to
 * showAuthErrorDialog is ignored.
 */
package com.quarivel.paperkarma.util.auth

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import apptentive.com.android.feedback.Apptentive
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.service.personaldetails.PersonalDetailsService
import com.quarivel.paperkarma.util.DateHelper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.exception.WebServiceAuthError
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler
import io.realm.Realm
import java.util.Date
import java.util.HashMap

object AuthHelper
{
    fun showAuthErrorDialog(activity: AppCompatActivity, e: PKError) {
        // Only WebServiceAuthError shows a dialog; other PKError subtypes match no branch, and
        // nothing is displayed.
        when(e) {
            is WebServiceAuthError -> {

                val dialogBuilder : AlertDialog.Builder

                // HomeActivity gets the app's AlertDialogTheme style, and every other activity
                // uses the default dialog theme.
                when(activity)
                {
                    is HomeActivity -> dialogBuilder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    else -> dialogBuilder = AlertDialog.Builder(activity)
                }

                // With setCancelable(false), back presses and outside taps do not dismiss the
                // dialog, so OK and the logout it triggers are the only way out.
                dialogBuilder
                    .setTitle(R.string.dialog_title_ooops)
                    .setMessage(
                        "Authentication error. Please, login to the app again and if the problem persists contact our friendly support to help."
                    )
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                        performLogout(activity, dialog, which)
                    }
                    .show()
            }
        }
    }

    fun isAuthError(e: PKError): Boolean {
        return e is WebServiceAuthError
    }

    private fun performLogout(
        activity: AppCompatActivity, dialog: DialogInterface,
        dialogInteractionResult: Int
    ) {
        // Sign out and clear all user preferences
        PKPrefs.clearAllPrefs()

        // Log the auth error while the user is still stored
        reportAuthError()

        // use closes the Realm instance afterwards, and executeTransaction wraps deleteAll so all
        // stored objects are removed in one transaction.
        Realm.getDefaultInstance().use { it.executeTransaction { r -> deleteAllData(r) } }

        // Clear up Apptentive data
        Apptentive.removeCustomDeviceData("id")

        // Launch the Onboarding view
        val intent = Intent(activity, OnboardingActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops the existing activity stack, so onboarding
        // becomes the root and back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun deleteAllData(realm: Realm) {
        realm.deleteAll()
    }

    private fun reportAuthError() {
        val currentUser = PersonalDetailsService().getUser()
        val reportingEventName = "auth_error"

        val reportData = Bundle()
        val payload: HashMap<String, Any> = HashMap()
        // The user ID is added only when a user is found; otherwise the event carries just the
        // timestamp.
        if (currentUser != null) {
            reportData.putInt("ID", currentUser.userID)
            payload["ID"] = currentUser.userID
        }

        val dateNow = DateHelper.dateFormatter.format(Date())
        reportData.putString("when", dateNow)
        payload["when"] = dateNow

        // The same event name goes to Apptentive with the map and to Firebase with the Bundle, and
        // both hold the same fields.
        ApptentiveAnalyticsHandler.engageEventWithProperties(reportingEventName, payload)
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent(reportingEventName)
            mixpanelAnalytics.trackEventWithStandardProp(reportingEventName)
            trackers.firebaseAnalytics.logEvent(reportingEventName, reportData)
        }
    }
}
