package com.quarivel.paperkarma.mailer.dml.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each event goes to several sinks with differently spaced or cased names; keep each string as
 * written, since renaming splits the event history.
 */
class MailerDMLTracking {

    fun trackSendFailed() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Failed")
        PaperKarmaApplication.run {
            instance.eventTracker.S("ScanMail Send Failed")
            appEventsLogger.h("ScanMail Send Failed")
            instance.analytics.a("ScanMail_Send_Failed", null)
        }
    }

    fun trackSendSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail send Succeeded")
        PaperKarmaApplication.run {
            // Only the send-success path also logs an AppsFlyer event.
            AppsFlyerAnalyticsHandler.logEvent(instance, "af_app_request_submitted", emptyMap())
            instance.eventTracker.S("ScanMail send Succeeded")
            appEventsLogger.h("ScanMail send Succeeded")
            instance.analytics.a("ScanMail_send_Succeeded", null)
        }
    }

    fun trackScanSucceeded() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Succeeded")
        PaperKarmaApplication.run {
            instance.eventTracker.S("ScanMail Succeeded")
            // Unlike the other sinks, appEventsLogger receives a different name here than
            // "ScanMail Succeeded".
            appEventsLogger.h("fb_mobile_request_submitted")
            instance.analytics.a("ScanMail_Succeeded", null)
        }
    }

    fun trackScreenView() {
        ApptentiveAnalyticsHandler.engageEvent("MailerDML screen view")
        PaperKarmaApplication.run {
            instance.eventTracker.S("MailerDML screen view")
            appEventsLogger.h("MailerDML screen view")
            instance.analytics.a("MailerDML_screen_view", null)
        }
    }
}
