package com.quarivel.paperkarma.policies.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each view is sent to four sinks under the same name: Apptentive, screen, page and event
 * analytics.
 */
class PoliciesTracking {

    fun trackLegalView() {
        ApptentiveAnalyticsHandler.engageEvent("Legal")

        PaperKarmaApplication.trackingComponent().screenAnalytics().trackScreen("Legal")
        PaperKarmaApplication.pageAnalytics().trackPage("Legal")
        PaperKarmaApplication.trackingComponent().eventAnalytics().logEvent("Legal", null)
    }

    fun trackPrivacyView() {
        ApptentiveAnalyticsHandler.engageEvent("Privacy")

        PaperKarmaApplication.trackingComponent().screenAnalytics().trackScreen("Privacy")
        PaperKarmaApplication.pageAnalytics().trackPage("Privacy")
        PaperKarmaApplication.trackingComponent().eventAnalytics().logEvent("Privacy", null)
    }

    fun trackEulaView() {
        ApptentiveAnalyticsHandler.engageEvent("EULA View")
        PaperKarmaApplication.trackingComponent().screenAnalytics().trackScreen("EULA View")
        PaperKarmaApplication.pageAnalytics().trackPage("EULA View")
        // The event name here uses an underscore, while the other three sinks get the
        // space-separated name.
        PaperKarmaApplication.trackingComponent().eventAnalytics().logEvent("EULA_View", null)
    }
}
