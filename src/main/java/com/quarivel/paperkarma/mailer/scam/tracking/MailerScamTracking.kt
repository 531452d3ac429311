/*
 * Sends this screen's analytics events to four sinks in one fixed order: Apptentive, the event
 * tracker, Mixpanel with standard properties, then Firebase, whose event names use underscores
 * instead of spaces.
 */
package com.quarivel.paperkarma.mailer.scam.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class MailerScamTracking {

    /**
     * MailerScamActivity calls this only after Apptentive reports that the message center can be
     * shown, just before opening it.
     */
    fun trackProfileSupportScreen() {
        val eventName = "Profile Support Screen"

        ApptentiveAnalyticsHandler.engageEvent(eventName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(eventName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(eventName)

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Profile_Support_Screen", null)
    }

    fun trackMailerScamScreenView() {
        val eventName = "Mailer Scam screen view"

        ApptentiveAnalyticsHandler.engageEvent(eventName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(eventName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(eventName)

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("mailer_scam_screen_view", null)
    }
}
