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
     * Every event goes to four sinks under one name. firebaseAnalytics takes underscores in place of
     * spaces, e.g. "ScanMail detect" becomes "ScanMail_detect". Keep all four names matching when
     * renaming.
     */
    fun trackScanMailDetected() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail detect");
        val app = PaperKarmaApplication;
        app.currentBestUpdater.eventTracker.trackEvent("ScanMail detect");
        app.mixpanelAnalytics.trackEventWithStandardProp("ScanMail detect");
        app.currentBestUpdater.firebaseAnalytics.logEvent("ScanMail_detect", null);
    }

    fun trackScanMailGotCompany() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail GotCompany");
        val app = PaperKarmaApplication;
        app.currentBestUpdater.eventTracker.trackEvent("ScanMail GotCompany");
        app.mixpanelAnalytics.trackEventWithStandardProp("ScanMail GotCompany");
        app.currentBestUpdater.firebaseAnalytics.logEvent("ScanMail_GotCompany", null);
    }

    fun trackScanMailSendAttempted() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Attempted");
        val app = PaperKarmaApplication;
        app.currentBestUpdater.eventTracker.trackEvent("ScanMail Send Attempted");
        app.mixpanelAnalytics.trackEventWithStandardProp("ScanMail Send Attempted");
        app.currentBestUpdater.firebaseAnalytics.logEvent("ScanMail_Send_Attempted", null);
    }
}
