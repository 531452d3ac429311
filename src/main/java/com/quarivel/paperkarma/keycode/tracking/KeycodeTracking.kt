/*
 * Sends keycode-screen and mail-scan events to several analytics sinks and returns nothing. The
 * class keeps no state, so its methods can be called in any order. Each method passes its event to
 * ApptentiveAnalyticsHandler and to the trackers and mixpanelAnalytics held on
 * PaperKarmaApplication. It then logs a separately written underscored name to firebaseAnalytics
 * with no parameters.
 */
package com.quarivel.paperkarma.keycode.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each method sends one event to four sinks. The Apptentive, tracker and logger calls get the
 * spaced text, and the firebaseAnalytics call gets an underscored name, e.g. "Keycode screen view" →
 * "Keycode_screen_view".
 */
class KeycodeTracking {
    fun trackKeycodeScreenView (){
        var event = "Keycode screen view"
        ApptentiveAnalyticsHandler.engageEvent(event);
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(event)
        // The Firebase name is a literal string, not built from event, so changing the event text
        // needs a matching edit here.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Keycode_screen_view",null)
    }


    /**
     * Mixpanel gets the fixed name "fb_mobile_request_submitted" instead of the event text, so a
     * Mixpanel query for this step must use that name.
     */
    fun trackScanMailSucceeded () {
        var event = "ScanMail Succeeded"
        ApptentiveAnalyticsHandler.engageEvent(event);
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("fb_mobile_request_submitted")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Succeeded",null)
    }

    /**
     * This is the only method here that also calls AppsFlyerAnalyticsHandler, logging
     * "af_app_request_submitted" with an empty map against the application context, so it reaches
     * five sinks.
     */
    fun trackScanMailSendSucceeded (){
        var event = "ScanMail send Succeeded"
        ApptentiveAnalyticsHandler.engageEvent(event)
        AppsFlyerAnalyticsHandler.logEvent(PaperKarmaApplication.getAppContext(),"af_app_request_submitted", mapOf() )
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(event)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_send_Succeeded",null)
    }

    /**
     * The event text capitalises "Send", while trackScanMailSendSucceeded uses "send", so the two
     * outcomes appear under differently cased names.
     */
    fun trackScanMailSendFailed (){
        var event = "ScanMail Send Failed"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(event)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Send_Failed",null)
    }
}
