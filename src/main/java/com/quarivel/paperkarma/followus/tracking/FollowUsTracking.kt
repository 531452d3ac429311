/*
 * Records each follow button on the Follow Us screen. Every method sends one label to Apptentive,
 * the app's event tracker, Mixpanel with its standard properties, and Firebase, in that order.
 * Firebase receives the same label with underscores in place of spaces, because it is given a
 * separate literal.
 */
package com.quarivel.paperkarma.followus.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Holds no state, so one instance per screen is enough.
 */
class FollowUsTracking {

    fun trackFacebookFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Facebook Follow")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Facebook Follow")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Facebook Follow")
        // A null Bundle logs the Firebase event with no parameters.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Facebook_Follow", null)
    }

    fun trackInstagramFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Instagram Follow")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Instagram Follow")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Instagram Follow")
        // The Apptentive, tracker and Mixpanel labels must match character for character, or
        // reports will split into two event names.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Instagram_Follow", null)
    }

    fun trackPinterestFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Pinterest Follow")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Pinterest Follow")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Pinterest Follow")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Pinterest_Follow", null)
    }

    fun trackTwitterFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Twitter Follow")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Twitter Follow")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Twitter Follow")
        // Same four-sink pattern as above. Only the label differs.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Twitter_Follow", null)
    }

    fun trackYoutubeFollow() {
        ApptentiveAnalyticsHandler.engageEvent("Youtube Follow")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Youtube Follow")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Youtube Follow")
        // The Firebase name here is "Youtube_Follow", not "YouTube_Follow", so queries must use
        // this exact casing.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Youtube_Follow", null)
    }
}
