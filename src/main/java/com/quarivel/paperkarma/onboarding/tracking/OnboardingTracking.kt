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
        app.analytics().eventTracker().track("ScanMail Retake");
        app.eventRecorder().record("ScanMail Retake");
        app.analytics().eventLogger().logEvent("ScanMail_Retake", null)
    }

    fun trackWelcomeView() {

        ApptentiveAnalyticsHandler.engageEvent("Welcome View");
        val app = PaperKarmaApplication
        app.analytics().eventTracker().track("Welcome View");
        app.eventRecorder().record("Welcome View");
        app.analytics().eventLogger().logEvent("Welcome_View", null)
    }
}
