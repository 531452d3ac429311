package com.quarivel.paperkarma.confirmscan.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each event goes to several trackers under different spellings: spaces for most, underscores for
 * getAnalytics().a. Renaming one creates a separate event in that tracker.
 */
class ConfirmScanTracking() {

    fun trackScreenView() {
        ApptentiveAnalyticsHandler.engageEvent("ConfirmScan Screen View")
        PaperKarmaApplication.getInstance().getEventTracker().S("ConfirmScan Screen View")
        PaperKarmaApplication.getEventLogger().h("ConfirmScan Screen View")
        PaperKarmaApplication.getInstance().getAnalytics().a("ConfirmScan_Screen_View",null)
    }

    fun trackSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Succeeded")
        PaperKarmaApplication.getInstance().getEventTracker().S("ScanMail Succeeded")
        // This logger gets "fb_mobile_request_submitted" rather than the screen's own event name.
        PaperKarmaApplication.getEventLogger().h("fb_mobile_request_submitted")
        PaperKarmaApplication.getInstance().getAnalytics().a("ScanMail_Succeeded",null)
    }

    fun trackSendFailed() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Failed")
        PaperKarmaApplication.getInstance().getEventTracker().S("ScanMail Send Failed")
        PaperKarmaApplication.getEventLogger().h("ScanMail Send Failed")
        PaperKarmaApplication.getInstance().getAnalytics().a("ScanMail_Send_Failed",null)
    }

    fun trackSendSucceeded() {
        // The lowercase "send" keeps this event apart from "ScanMail Succeeded".
        ApptentiveAnalyticsHandler.engageEvent("ScanMail send Succeeded")
        // Sent with no values.
        val map = mapOf<String, Any>()
        AppsFlyerAnalyticsHandler.logEventWithValues(PaperKarmaApplication.getInstance(), "af_app_request_submitted", map)
        PaperKarmaApplication.getInstance().getEventTracker().S("ScanMail send Succeeded")
        PaperKarmaApplication.getEventLogger().h("ScanMail send Succeeded")
        PaperKarmaApplication.getInstance().getAnalytics().a("ScanMail_send_Succeeded",null)
    }
}
