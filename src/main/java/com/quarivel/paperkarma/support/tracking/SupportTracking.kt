package com.quarivel.paperkarma.support.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class SupportTracking {

    /**
     * Each event goes to four sinks. The reporter name uses underscores where the others use
     * spaces, so a rename must update both spellings.
     */
    fun trackContactEmail() {
        ApptentiveAnalyticsHandler.instance.engageEvent("Contact Email")

        PaperKarmaApplication.apply {
            instance.eventLogger.logEvent("Contact Email")
            analyticsTracker.trackEvent("Contact Email")
            instance.eventReporter.reportEvent("Contact_Email", null)
        }
    }

    fun trackProfileSupportScreen() {
        ApptentiveAnalyticsHandler.instance.engageEvent("Profile Support Screen")
        PaperKarmaApplication.apply {
            instance.eventLogger.logEvent("Profile Support Screen")
            analyticsTracker.trackEvent("Profile Support Screen")
            instance.eventReporter.reportEvent("Profile_Support_Screen", null)
        }
    }

}
