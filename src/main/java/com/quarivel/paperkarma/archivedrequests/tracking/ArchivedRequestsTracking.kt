package com.quarivel.paperkarma.archivedrequests.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class ArchivedRequestsTracking {

    fun trackArchiveView() {
        ApptentiveAnalyticsHandler.engageEvent("UnsubscribeList View Archive")

        val application = PaperKarmaApplication

        application.currentBestUpdater.eventTracker.trackEvent("UnsubscribeList View Archive")
        application.mixpanelAnalytics.trackEventWithStandardProp("UnsubscribeList View Archive")
        val firebase = application.currentBestUpdater.firebaseAnalytics
        // The same event goes to four sinks; the Firebase name uses underscores where the others
        // use spaces, because Firebase event names do not allow spaces. Keep all spellings in step
        // when renaming.
        firebase.logEvent("UnsubscribeList_View_Archive", null)
    }

}
