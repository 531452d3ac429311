package com.quarivel.paperkarma.followus.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each follow tap is reported to four sinks. The first three use one display name. The event
 * logger gets that name with spaces replaced by underscores. When renaming an event, keep both
 * forms in step.
 */
class FollowUsTracking {

    fun trackFacebookFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Facebook Follow")
        PaperKarmaApplication.analytics().tracker().track("Facebook Follow")
        PaperKarmaApplication.eventRecorder().record("Facebook Follow")
        PaperKarmaApplication.analytics().eventLogger().logEvent("Facebook_Follow", null)
    }

    fun trackInstagramFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Instagram Follow")
        PaperKarmaApplication.analytics().tracker().track("Instagram Follow")
        PaperKarmaApplication.eventRecorder().record("Instagram Follow")
        PaperKarmaApplication.analytics().eventLogger().logEvent("Instagram_Follow", null)
    }

    fun trackPinterestFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Pinterest Follow")
        PaperKarmaApplication.analytics().tracker().track("Pinterest Follow")
        PaperKarmaApplication.eventRecorder().record("Pinterest Follow")
        PaperKarmaApplication.analytics().eventLogger().logEvent("Pinterest_Follow", null)
    }

    fun trackTwitterFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Twitter Follow")
        PaperKarmaApplication.analytics().tracker().track("Twitter Follow")
        PaperKarmaApplication.eventRecorder().record("Twitter Follow")
        PaperKarmaApplication.analytics().eventLogger().logEvent("Twitter_Follow", null)
    }

    fun trackYoutubeFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Youtube Follow")
        PaperKarmaApplication.analytics().tracker().track("Youtube Follow")
        PaperKarmaApplication.eventRecorder().record("Youtube Follow")
        PaperKarmaApplication.analytics().eventLogger().logEvent("Youtube_Follow", null)
    }
}
