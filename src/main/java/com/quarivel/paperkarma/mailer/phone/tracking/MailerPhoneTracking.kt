/*
 * Reports the mailer phone screen view to four analytics sinks: an Apptentive event, the app's
 * event tracker, Mixpanel with standard properties, and Firebase under an underscore-separated
 * event name.
 */
package com.quarivel.paperkarma.mailer.phone.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class MailerPhoneTracking {

    fun trackMailerPhoneScreenView() {
        val eventName = "Mailer Phone screen view"

        ApptentiveAnalyticsHandler.engageEvent(eventName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(eventName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(eventName)

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("mailer_phone_screen_view", null)
    }
}
