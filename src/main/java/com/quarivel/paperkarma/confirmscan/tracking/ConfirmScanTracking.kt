/*
 * Reports confirm-scan screen views and scan outcomes to Apptentive, the app's event tracker,
 * Mixpanel and Firebase, and trackSendSucceeded also reports to AppsFlyer. The class holds no
 * state, so its methods can be called in any order and repeated.
 */
package com.quarivel.paperkarma.confirmscan.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each event goes to several trackers under different spellings: spaces for most, underscores for
 * firebaseAnalytics.logEvent. Renaming one creates a separate event in that tracker.
 */
class ConfirmScanTracking() {

    fun trackScreenView() {
        ApptentiveAnalyticsHandler.engageEvent("ConfirmScan Screen View")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ConfirmScan Screen View")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ConfirmScan Screen View")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ConfirmScan_Screen_View",null)
    }

    fun trackSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Succeeded")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail Succeeded")
        // Mixpanel gets fb_mobile_request_submitted here instead of the ScanMail Succeeded name
        // the other trackers receive.
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("fb_mobile_request_submitted")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Succeeded",null)
    }

    fun trackSendFailed() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Failed")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail Send Failed")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail Send Failed")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Send_Failed",null)
    }

    /**
     * These names use a lowercase send, unlike ScanMail Send Failed, so the two are distinct event
     * names wherever they are compared.
     */
    fun trackSendSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail send Succeeded")
        val map = mapOf<String, Any>()
        // AppsFlyer receives its own event name and an empty parameter map, and it is given the
        // application context rather than an activity.
        AppsFlyerAnalyticsHandler.logEvent(PaperKarmaApplication.getAppContext(), "af_app_request_submitted", map)
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail send Succeeded")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail send Succeeded")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_send_Succeeded",null)
    }
}
