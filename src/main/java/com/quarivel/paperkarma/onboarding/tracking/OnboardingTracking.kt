/*
 * Sends each onboarding event to four analytics backends in turn, using the same name everywhere
 * except Firebase.
 */
package com.quarivel.paperkarma.onboarding.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class OnboardingTracking {

    fun trackScanMailRetake() {

        ApptentiveAnalyticsHandler.engageEvent("ScanMail Retake")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail Retake")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail Retake")
        // Firebase event names may not contain spaces, hence the underscore; null means the event
        // has no parameters.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Retake", null)
    }

    fun trackWelcomeView() {

        ApptentiveAnalyticsHandler.engageEvent("Welcome View")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Welcome View")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Welcome View")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Welcome_View", null)
    }
}
