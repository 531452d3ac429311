package com.quarivel.paperkarma.register.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each event goes to Apptentive, app.tracker, the Adjust tracker and analyracker. The analyracker
 * name uses underscores instead of spaces.
 */
class RegisterTracking {
    fun trackBorn() {
        // The escaped dollar makes the event name the literal "$born". analyracker gets "born"
        // without the prefix.
        ApptentiveAnalyticsHandler.engageEvent("\$born")
        val app = PaperKarmaApplication.Companion.get()
        app.tracker.track("\$born")
        PaperKarmaApplication.Companion.adjustTracker.trackEvent("\$born")
        app.analyracker.logEvent("born", null)
    }

    fun trackEulaAccept() {
        ApptentiveAnalyticsHandler.engageEvent("EULA Accept")
        val app = PaperKarmaApplication.Companion.get()
        app.tracker.track("EULA Accept")
        PaperKarmaApplication.Companion.adjustTracker.trackEvent("EULA Accept")
        app.analyracker.logEvent("EULA_Accept", null)
    }

    fun trackSignupFailed() {
        ApptentiveAnalyticsHandler.engageEvent("Signup Failed")
        val app = PaperKarmaApplication.Companion.get()
        app.tracker.track("Signup Failed")
        PaperKarmaApplication.Companion.adjustTracker.trackEvent("Signup Failed")
        app.analyracker.logEvent("Signup_Failed", null)
    }

    /**
     * Success is the only event sent to AppsFlyer, as "af_app_signup", and it goes to Adjust as
     * "fb_mobile_signup" rather than under its own name.
     */
    fun trackSignupSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("Signup Succeeded")
        val app = PaperKarmaApplication.Companion.get()
        AppsFlyerAnalyticsHandler.logEvent2(PaperKarmaApplication.Companion.get(), "af_app_signup", emptyMap())
        app.tracker.track("Signup Succeeded")
        PaperKarmaApplication.Companion.adjustTracker.trackEvent("fb_mobile_signup")
        app.analyracker.logEvent("Signup_Succeeded", null)
    }

    fun trackSignupView() {
        ApptentiveAnalyticsHandler.engageEvent("Signup View")
        val app = PaperKarmaApplication.Companion.get()
        app.tracker.track("Signup View")
        PaperKarmaApplication.Companion.adjustTracker.trackEvent("Signup View")
        app.analyracker.logEvent("Signup_View", null)
    }
}
