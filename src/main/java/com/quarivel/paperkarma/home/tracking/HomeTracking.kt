/*
 * Reports home-screen user actions to analytics. Each method sends one fixed event name to four
 * sinks and keeps no state, so calls can be made in any order. The three ScanMail View methods
 * share one event name and differ only in the properties attached for each sink.
 */
package com.quarivel.paperkarma.home.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.MixpanelAnalyticsHandler

/**
 * Each method sends one event to four sinks: Apptentive, the app's trackers.eventTracker,
 * Mixpanel and Firebase. The Firebase name swaps spaces for underscores because Firebase event
 * names allow only letters, digits and underscores. A renamed event must change all four strings
 * together.
 */
class HomeTracking {

    /**
     * Unlike the other methods, this one adds its explanation of run; the same run pattern is
     * repeated in every method below.
     */
    fun trackTwoActiveProductsDialogShown() {
        ApptentiveAnalyticsHandler.engageEvent("Two Active Products Dialog Shown")
        // run resolves trackers and mixpanelAnalytics as members of
        // PaperKarmaApplication.
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("Two Active Products Dialog Shown")
            mixpanelAnalytics.trackEventWithStandardProp("Two Active Products Dialog Shown")
            // Passing null sends the Firebase event with no parameters.
            trackers.firebaseAnalytics.logEvent("Two_Active_Products_Dialog_Shown", null)
        }
    }

    fun trackArchiveAction() {
        ApptentiveAnalyticsHandler.engageEvent("Archive Action")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("Archive Action")
            mixpanelAnalytics.trackEventWithStandardProp("Archive Action")
            trackers.firebaseAnalytics.logEvent("Archive_Action", null)
        }
    }

    fun trackDeleteAction() {
        ApptentiveAnalyticsHandler.engageEvent("Delete Action")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("Delete Action")
            mixpanelAnalytics.trackEventWithStandardProp("Delete Action")
            trackers.firebaseAnalytics.logEvent("Delete_Action", null)
        }
    }

    fun trackScanMailRetake() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Retake")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("ScanMail Retake")
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail Retake")
            trackers.firebaseAnalytics.logEvent("ScanMail_Retake", null)
        }
    }

    fun trackScanMailCancelled() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail Cancelled")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("ScanMail Cancelled")
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail Cancelled")
            trackers.firebaseAnalytics.logEvent("ScanMail_Cancelled", null)
        }
    }

    fun trackScanMailGotPhoto() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail GotPhoto")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("ScanMail GotPhoto")
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail GotPhoto")
            trackers.firebaseAnalytics.logEvent("ScanMail_GotPhoto", null)
        }
    }

    /**
     * Sends ScanMail View with no extra properties; the two methods below send the same name with
     * properties added.
     */
    fun trackScanMailView() {
        ApptentiveAnalyticsHandler.engageEvent("ScanMail View")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("ScanMail View")
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail View")
            trackers.firebaseAnalytics.logEvent("ScanMail_View", null)
        }
    }

    /**
     * Each sink gets the get-content data in its own form: a map for Apptentive, properties for
     * the event tracker and a Bundle for Firebase. Mixpanel gets only its standard properties.
     */
    fun trackScanMailViewWithGetContentProps() {
        ApptentiveAnalyticsHandler.engageEventWithProperties("ScanMail View", MixpanelAnalyticsHandler.getGetContentMap())
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEventWithProperties("ScanMail View", MixpanelAnalyticsHandler.getGetContentProperties())
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail View")
            trackers.firebaseAnalytics.logEvent("ScanMail_View", MixpanelAnalyticsHandler.getGetContentBundle())
        }
    }

    /**
     * Same shape as the get-content variant, but it attaches the image-capture map, properties and
     * Bundle instead.
     */
    fun trackScanMailViewWithImageCaptureProps() {
        ApptentiveAnalyticsHandler.engageEventWithProperties("ScanMail View", MixpanelAnalyticsHandler.getImageCaptureMap())
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEventWithProperties("ScanMail View", MixpanelAnalyticsHandler.getImageCaptureProperties())
            mixpanelAnalytics.trackEventWithStandardProp("ScanMail View")
            trackers.firebaseAnalytics.logEvent("ScanMail_View", MixpanelAnalyticsHandler.getImageCaptureBundle())
        }
    }

    fun trackContactSupportViewTwoActiveProducts() {
        ApptentiveAnalyticsHandler.engageEvent("Contact Support View 2 Active Products")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("Contact Support View 2 Active Products")
            mixpanelAnalytics.trackEventWithStandardProp("Contact Support View 2 Active Products")
            // The digit stays in the Firebase name, since digits are allowed there; only the
            // spaces change.
            trackers.firebaseAnalytics.logEvent("Contact_Support_View_2_Active_Products", null)
        }
    }

    fun trackUnsubscribesListScreenView() {
        ApptentiveAnalyticsHandler.engageEvent("Unsubscribes list screen")
        PaperKarmaApplication.run {
            trackers.eventTracker.trackEvent("Unsubscribes list screen")
            mixpanelAnalytics.trackEventWithStandardProp("Unsubscribes list screen")
            // Letter case is kept as is, lowercase words included; the Firebase name differs only
            // by underscores in place of spaces.
            trackers.firebaseAnalytics.logEvent("Unsubscribes_list_screen", null)
        }
    }
}
