/*
 * Reports four outcomes of the mail-scan flow to several analytics backends at once: Apptentive,
 * the app's event tracker, Mixpanel and Firebase, with AppsFlyer added for one outcome. Each
 * method fires its calls in a fixed sequence and holds no state, so instances are interchangeable.
 * Event names differ slightly between backends, so a rename must keep each backend's exact string.
 */
package com.quarivel.paperkarma.ooops.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class  OoopsTracking {
    fun reportScanMailSendFailed(){
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Failed")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail Send Failed")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail Send Failed")
        // Firebase gets the underscore form of the event name and no parameters (a null bundle).
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Send_Failed", null)
    }

    /**
     * Only this method also logs to AppsFlyer. It passes the application context and an empty
     * parameter map.
     */
    fun reportScanMailSendSucceeded(){
        ApptentiveAnalyticsHandler.engageEvent("ScanMail send Succeeded")
        AppsFlyerAnalyticsHandler.logEvent(PaperKarmaApplication.getAppContext(), "af_app_request_submitted", mapOf())
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail send Succeeded")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail send Succeeded")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_send_Succeeded", null)
    }

    fun reportScanMailSucceeded(){
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Succeeded")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail Succeeded")
        // Mixpanel receives a different event name here than the other backends do, so Mixpanel
        // reports for this outcome sit under that name.
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("fb_mobile_request_submitted")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Succeeded", null)
    }

    fun reportOoopsScreenView(){
        ApptentiveAnalyticsHandler.engageEvent("Ooops screen view")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Ooops screen view")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Ooops screen view")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Ooops_screen_view", null)

    }

}
