package com.quarivel.paperkarma.archivedrequests.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class ArchivedRequestsTracking {

    fun trackArchiveView() {
        ApptentiveAnalyticsHandler.trackEvent("UnsubscribeList View Archive")

        val application = PaperKarmaApplication

        application.appComponent.analytics.trackEvent("UnsubscribeList View Archive")
        application.tracker.sendEvent("UnsubscribeList View Archive")
        val firebase = application.appComponent.firebase
        // The same event goes to four sinks; the Firebase name uses underscores where the others
        // use spaces, because Firebase event names do not allow spaces. Keep all spellings in step
        // when renaming.
        firebase.logEvent("UnsubscribeList_View_Archive", null)
    }

}
