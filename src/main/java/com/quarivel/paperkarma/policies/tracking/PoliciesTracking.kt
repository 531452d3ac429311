/*
 * Holds no state and is called by PoliciesActivity just before a policy page opens. Each method
 * makes the same four calls with one fixed event name and passes null parameters to Firebase.
 */
package com.quarivel.paperkarma.policies.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each view is sent to four sinks under the same name: Apptentive, eventTracker,
 * mixpanelAnalytics and firebaseAnalytics.
 */
class PoliciesTracking {

    fun trackLegalView() {
        ApptentiveAnalyticsHandler.engageEvent("Legal")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("Legal")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Legal")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Legal", null)
    }

    fun trackPrivacyView() {
        ApptentiveAnalyticsHandler.engageEvent("Privacy")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("Privacy")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Privacy")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Privacy", null)
    }

    fun trackEulaView() {
        ApptentiveAnalyticsHandler.engageEvent("EULA View")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("EULA View")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("EULA View")
        // Firebase receives "EULA_View" with an underscore, while the other three sinks receive
        // "EULA View" with a space, so queries must use the matching form per sink.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("EULA_View", null)
    }
}
