/*
 * Sends mailer DML events to several analytics sinks, with no state of its own, so calls may come
 * in any order. Each method reports to Apptentive, then to the event tracker, Mixpanel with
 * standard properties, and Firebase. Firebase names use underscores in place of spaces.
 */
package com.quarivel.paperkarma.mailer.dml.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class MailerDMLTracking {

    fun trackSendFailed() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Failed")
        // Inside run, trackers, mixpanelAnalytics and getAppContext resolve against
        // PaperKarmaApplication.
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("ScanMail Send Failed")
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail Send Failed")
            // A null parameter bundle means Firebase gets only the event name.
            trackers.firebaseAnalytics.logEvent("ScanMail_Send_Failed", null)
        }
    }

    fun trackSendSucceeded() {
        // Event names are compared as exact strings, and this one spells "send" in lower case,
        // unlike the failure event.
        ApptentiveAnalyticsHandler.engageEvent("ScanMail send Succeeded")
        PaperKarmaApplication.run {
            // Only a successful send also reports to AppsFlyer, as a request-submitted event with
            // no extra parameters.
            AppsFlyerAnalyticsHandler.logEvent(getAppContext(), "af_app_request_submitted", emptyMap())
            trackers.eventTracker.trackEvent("ScanMail send Succeeded")
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail send Succeeded")
            trackers.firebaseAnalytics.logEvent("ScanMail_send_Succeeded", null)
        }
    }

    fun trackScanSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Succeeded")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("ScanMail Succeeded")
            // Unlike the other sinks, mixpanelAnalytics receives a different name here than
            // "ScanMail Succeeded".
            mixpanelAnalytics.trackEventWithStandardProp("fb_mobile_request_submitted")
            trackers.firebaseAnalytics.logEvent("ScanMail_Succeeded", null)
        }
    }

    fun trackScreenView() {
        ApptentiveAnalyticsHandler.engageEvent("MailerDML screen view")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("MailerDML screen view")
            mixpanelAnalytics.trackEventWithStandardProp("MailerDML screen view")
            trackers.firebaseAnalytics.logEvent("MailerDML_screen_view", null)
        }
    }
}
