/*
 * Sends the scan-mail events of the Horus flow to analytics. Each method fires one named event, in
 * order, through ApptentiveAnalyticsHandler, the app's eventTracker, mixpanelAnalytics and
 * firebaseAnalytics. The class holds no state, so an instance can be created anywhere and its
 * methods called in any order.
 */
package com.quarivel.paperkarma.horus.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class HorusTracking {
    constructor() {

    }

    /**
     * Every event goes to four sinks under one name. firebaseAnalytics takes underscores in place of
     * spaces, e.g. "ScanMail detect" becomes "ScanMail_detect". Keep all four names matching when
     * renaming.
     */
    fun trackScanMailDetected() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail detect");
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail detect");
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail detect");
        // The null bundle means the Firebase event carries only its name, with no parameters.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_detect", null);
    }

    /**
     * Case is kept in every sink, including Firebase, where only the space changes: "ScanMail
     * GotCompany" becomes "ScanMail_GotCompany".
     */
    fun trackScanMailGotCompany() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail GotCompany");
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail GotCompany");
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail GotCompany");
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_GotCompany", null);
    }

    /**
     * A three-word name needs two underscores for Firebase, "ScanMail_Send_Attempted", and all
     * four names must still match.
     */
    fun trackScanMailSendAttempted() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Attempted");
        PaperKarmaApplication.trackers.eventTracker.trackEvent("ScanMail Send Attempted");
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("ScanMail Send Attempted");
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("ScanMail_Send_Attempted", null);
    }
}
