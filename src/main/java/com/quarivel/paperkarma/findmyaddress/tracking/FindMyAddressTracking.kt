/*
 * Reports the single "Use this GPS address" action to four analytics sinks in turn; Firebase gets
 * the underscored name, while the other three get the spaced label.
 */
package com.quarivel.paperkarma.findmyaddress.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class FindMyAddressTracking {

    fun trackUseGpsAddress() {
        ApptentiveAnalyticsHandler.engageEvent("Use this GPS address")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Use this GPS address")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Use this GPS address")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Use_this_GPS_address", null)
    }

}
