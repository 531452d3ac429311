package com.quarivel.paperkarma.selectcompanymanual.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class SelectCompanyManualTracking {
    /**
     * Sends one scan event to four sinks. The logger gets the name with an underscore and no
     * parameters.
     */
    fun trackScanMailGotCompany() {

        ApptentiveAnalyticsHandler.instance.engageEvent("ScanMail GotCompany")

        PaperKarmaApplication.analytics().eventTracker().track("ScanMail GotCompany")

        PaperKarmaApplication.eventRecorder().recordEvent("ScanMail GotCompany")

        PaperKarmaApplication.analytics().eventLogger().logEvent(
            "ScanMail_GotCompany",
            null
        )
    }
}
