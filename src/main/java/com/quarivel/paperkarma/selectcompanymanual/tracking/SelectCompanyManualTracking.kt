/*
 * Sends one "ScanMail GotCompany" event to four analytics back ends each time it is called.
 * Firebase gets an underscore spelling, since its event names allow no spaces, and gets no
 * parameters.
 */
package com.quarivel.paperkarma.selectcompanymanual.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class SelectCompanyManualTracking {
    fun trackScanMailGotCompany() {

        ApptentiveAnalyticsHandler.engageEvent("ScanMail GotCompany")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail GotCompany")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail GotCompany")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(
            "ScanMail_GotCompany",
            null
        )
    }
}
