/*
 * Reports settings-screen actions to analytics, with one public method per action and no state
 * shared between calls. Each method calls the handlers in the same fixed order: the Apptentive
 * engage event, the app-wide event tracker, Mixpanel with standard properties, then Firebase.
 * Sign-out also sends an AppsFlyer event.
 */
package com.quarivel.paperkarma.settings.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each setting action is reported to four sinks with the same label. The firebaseAnalytics.logEvent key
 * replaces spaces with underscores, e.g. "Help View" becomes "Help_View". Keep all four labels in
 * step when renaming one.
 */
class SettingsTracking {
    fun trackGallerySupportSetting() {
        ApptentiveAnalyticsHandler.engageEvent("Gallery support")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Gallery support")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Gallery support")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Gallery_support", null)
    }

    /**
     * The label is spelled "Open camer on start" in all four calls, so anything that filters on
     * this event must match that exact text.
     */
    fun trackOpenCameraOnStartSetting() {
        ApptentiveAnalyticsHandler.engageEvent("Open camer on start")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Open camer on start")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Open camer on start")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Open_camer_on_start", null)
    }

    /**
     * Sign-out is the only action that also goes to AppsFlyer: it sends "af_logout" with no
     * parameters, using the application context from PaperKarmaApplication.getAppContext().
     */
    fun trackSignOut() {
        ApptentiveAnalyticsHandler.engageEvent("Sign out")
        AppsFlyerAnalyticsHandler.logEvent(PaperKarmaApplication.getAppContext(), "af_logout", emptyMap())
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Sign out")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Sign out")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Sign_out", null)
    }

    fun trackHelpView() {
        ApptentiveAnalyticsHandler.engageEvent("Help View")
        PaperKarmaApplication.trackers.eventTracker.trackEvent("Help View")
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Help View")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Help_View", null)
    }
}
