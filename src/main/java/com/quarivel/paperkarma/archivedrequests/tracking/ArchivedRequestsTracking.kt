/*
 * Records an opening of the archived requests list by sending the same event to four analytics
 * handlers, where the Firebase event name uses underscores in place of spaces.
 */
package com.quarivel.paperkarma.archivedrequests.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class ArchivedRequestsTracking {

    fun trackArchiveView() {
        ApptentiveAnalyticsHandler.engageEvent("UnsubscribeList View Archive")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("UnsubscribeList View Archive")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("UnsubscribeList View Archive")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("UnsubscribeList_View_Archive", null)
    }

}
