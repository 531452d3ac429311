/*
 * Reports one bulk mailer screen view to several analytics sinks at once: the Apptentive handler,
 * the app's event tracker, Mixpanel with standard properties, and Firebase under a snake_case
 * event name.
 */
package com.quarivel.paperkarma.mailer.bulk.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class MailerBulkTracking {
    fun trackScreenView() {
        ApptentiveAnalyticsHandler.engageEvent("Mailer Bulk screen view")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("Mailer Bulk screen view")
            mixpanelAnalytics.trackEventWithStandardProp("Mailer Bulk screen view")
            trackers.firebaseAnalytics.logEvent("mailer_bulk_screen_view", null)
        }
    }
}
