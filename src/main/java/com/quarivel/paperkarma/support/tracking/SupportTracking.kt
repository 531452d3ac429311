package com.quarivel.paperkarma.support.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class SupportTracking {

    /**
     * Each event goes to four sinks. The firebaseAnalytics name uses underscores where the
     * others use spaces, so a rename must update both spellings.
     */
    fun trackContactEmail() {
        ApptentiveAnalyticsHandler.engageEvent("Contact Email")

        PaperKarmaApplication.apply {
            trackers.eventTracker.trackEvent("Contact Email")
            mixpanelAnalytics.trackEventWithStandardProp("Contact Email")
            trackers.firebaseAnalytics.logEvent("Contact_Email", null)
        }
    }

    fun trackProfileSupportScreen() {
        ApptentiveAnalyticsHandler.engageEvent("Profile Support Screen")
        PaperKarmaApplication.apply {
            trackers.eventTracker.trackEvent("Profile Support Screen")
            mixpanelAnalytics.trackEventWithStandardProp("Profile Support Screen")
            trackers.firebaseAnalytics.logEvent("Profile_Support_Screen", null)
        }
    }

}
