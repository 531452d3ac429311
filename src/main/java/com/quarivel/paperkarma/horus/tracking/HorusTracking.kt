package com.quarivel.paperkarma.horus.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class HorusTracking {
    /**
     * Holds no state. Each call reports its event straight away.
     */
    constructor() {

    }

    /**
     * Every event goes to four sinks under one name. getAnalytics takes underscores in place of
     * spaces, e.g. "ScanMail detect" becomes "ScanMail_detect". Keep all four names matching when
     * renaming.
     */
    fun trackScanMailDetected() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail detect");
        val app = PaperKarmaApplication;
        app.getInstance().getEventTracker().S("ScanMail detect");
        app.getEventLogger().h("ScanMail detect");
        app.getInstance().getAnalytics().a("ScanMail_detect", null);
    }

    fun trackScanMailGotCompany() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail GotCompany");
        val app = PaperKarmaApplication;
        app.getInstance().getEventTracker().S("ScanMail GotCompany");
        app.getEventLogger().h("ScanMail GotCompany");
        app.getInstance().getAnalytics().a("ScanMail_GotCompany", null);
    }

    fun trackScanMailSendAttempted() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Attempted");
        val app = PaperKarmaApplication;
        app.getInstance().getEventTracker().S("ScanMail Send Attempted");
        app.getEventLogger().h("ScanMail Send Attempted");
        app.getInstance().getAnalytics().a("ScanMail_Send_Attempted", null);
    }
}
