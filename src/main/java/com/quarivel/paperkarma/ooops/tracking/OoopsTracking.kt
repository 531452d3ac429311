package com.quarivel.paperkarma.ooops.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each report method sends one event to four sinks: Apptentive, the app tracker, the event logger
 * and analytics. Analytics names use underscores where the others use spaces.
 */
class  OoopsTracking {
    fun reportScanMailSendFailed(){
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Send Failed")
        PaperKarmaApplication.instance().tracker().S("ScanMail Send Failed")
        PaperKarmaApplication.eventLogger().h("ScanMail Send Failed")
        PaperKarmaApplication.instance().analytics().a("ScanMail_Send_Failed", null)
    }

    fun reportScanMailSendSucceeded(){
        ApptentiveAnalyticsHandler.engageEvent("ScanMail send Succeeded")
        // Only a successful send also goes to AppsFlyer, with an empty attribute map.
        AppsFlyerAnalyticsHandler.logEvent2(PaperKarmaApplication.instance(), "af_app_request_submitted", mapOf())
        PaperKarmaApplication.instance().tracker().S("ScanMail send Succeeded")
        PaperKarmaApplication.eventLogger().h("ScanMail send Succeeded")
        PaperKarmaApplication.instance().analytics().a("ScanMail_send_Succeeded", null)
    }

    fun reportScanMailSucceeded(){
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Succeeded")
        PaperKarmaApplication.instance().tracker().S("ScanMail Succeeded")
        // The event logger gets "fb_mobile_request_submitted" here instead of the name the other
        // sinks receive.
        PaperKarmaApplication.eventLogger().h("fb_mobile_request_submitted")
        PaperKarmaApplication.instance().analytics().a("ScanMail_Succeeded", null)
    }

    fun reportOoopsScreenView(){
        ApptentiveAnalyticsHandler.engageEvent("Ooops screen view")
        PaperKarmaApplication.instance().tracker().S("Ooops screen view")
        PaperKarmaApplication.eventLogger().h("Ooops screen view")
        PaperKarmaApplication.instance().analytics().a("Ooops_screen_view", null)

    }

}
