package com.quarivel.paperkarma.settings.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each setting action is reported to four sinks with the same label. The analytics.track key
 * replaces spaces with underscores, e.g. "Help View" becomes "Help_View". Keep all four labels in
 * step when renaming one.
 */
class SettingsTracking {
    fun trackGallerySupportSetting() {
        ApptentiveAnalyticsHandler.engageEvent("Gallery support")
        PaperKarmaApplication.appComponent.tracker.trackSetting("Gallery support")
        PaperKarmaApplication.logger.logEvent("Gallery support")
        PaperKarmaApplication.appComponent.analytics.track("Gallery_support", null)
    }

    fun trackOpenCameraOnStartSetting() {
        ApptentiveAnalyticsHandler.engageEvent("Open camer on start")
        PaperKarmaApplication.appComponent.tracker.trackSetting("Open camer on start")
        PaperKarmaApplication.logger.logEvent("Open camer on start")
        PaperKarmaApplication.appComponent.analytics.track("Open_camer_on_start", null)
    }

    fun trackSignOut() {
        ApptentiveAnalyticsHandler.engageEvent("Sign out")
        // Only sign-out also sends an AppsFlyer logout event, with no parameters.
        AppsFlyerAnalyticsHandler.logEvent2(PaperKarmaApplication.appComponent, "af_logout", emptyMap())
        PaperKarmaApplication.appComponent.tracker.trackSetting("Sign out")
        PaperKarmaApplication.logger.logEvent("Sign out")
        PaperKarmaApplication.appComponent.analytics.track("Sign_out", null)
    }

    fun trackHelpView() {
        ApptentiveAnalyticsHandler.engageEvent("Help View")
        PaperKarmaApplication.appComponent.tracker.trackSetting("Help View")
        PaperKarmaApplication.logger.logEvent("Help View")
        PaperKarmaApplication.appComponent.analytics.track("Help_View", null)
    }
}
