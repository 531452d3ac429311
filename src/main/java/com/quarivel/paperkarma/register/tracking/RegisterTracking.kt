package com.quarivel.paperkarma.register.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each event goes to Apptentive, eventTracker, mixpanelAnalytics and firebaseAnalytics. The
 * firebaseAnalytics name uses underscores instead of spaces.
 */
class RegisterTracking {
    fun trackBorn() {
        // The escaped dollar makes the event name the literal "$born". firebaseAnalytics gets
        // "born" without the prefix.
        ApptentiveAnalyticsHandler.engageEvent("\$born")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("\$born")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("\$born")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("born", null)
    }

    fun trackEulaAccept() {
        ApptentiveAnalyticsHandler.engageEvent("EULA Accept")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("EULA Accept")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("EULA Accept")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("EULA_Accept", null)
    }

    fun trackSignupFailed() {
        ApptentiveAnalyticsHandler.engageEvent("Signup Failed")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Signup Failed")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Signup Failed")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Signup_Failed", null)
    }

    /**
     * Success is the only event sent to AppsFlyer, as "af_app_signup", and it goes to
     * mixpanelAnalytics as "fb_mobile_signup" rather than under its own name.
     */
    fun trackSignupSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("Signup Succeeded")
        AppsFlyerAnalyticsHandler.logEvent(PaperKarmaApplication.getAppContext(), "af_app_signup", emptyMap())
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Signup Succeeded")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("fb_mobile_signup")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Signup_Succeeded", null)
    }

    fun trackSignupView() {
        ApptentiveAnalyticsHandler.engageEvent("Signup View")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Signup View")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Signup View")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Signup_View", null)
    }
}
