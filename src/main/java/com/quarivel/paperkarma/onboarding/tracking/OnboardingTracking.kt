package com.quarivel.paperkarma.onboarding.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class OnboardingTracking {

    /**
     * Each event goes to four sinks. The logger name swaps spaces for underscores, for example
     * "ScanMail_Retake".
     */
    fun trackScanMailRetake() {

        ApptentiveAnalyticsHandler.engageEvent("ScanMail Retake");
        val app = PaperKarmaApplication
        app.currentBestUpdater.eventTracker.trackEvent("ScanMail Retake");
        app.mixpanelAnalytics.trackEventWithStandardProp("ScanMail Retake");
        app.currentBestUpdater.firebaseAnalytics.logEvent("ScanMail_Retake", null)
    }

    fun trackWelcomeView() {

        ApptentiveAnalyticsHandler.engageEvent("Welcome View");
        val app = PaperKarmaApplication
        app.currentBestUpdater.eventTracker.trackEvent("Welcome View");
        app.mixpanelAnalytics.trackEventWithStandardProp("Welcome View");
        app.currentBestUpdater.firebaseAnalytics.logEvent("Welcome_View", null)
    }
}
