/*
 * Reports subscription-screen events to four analytics sinks at once: Apptentive, the app event
 * tracker, Mixpanel with its standard properties, and Firebase Analytics. Each method fixes an app
 * name with spaces and a Firebase name with underscores, then makes the four calls in the same
 * order, so one user action yields one event per sink. The class holds no state. Every sink is
 * reached through static members of PaperKarmaApplication or ApptentiveAnalyticsHandler, which
 * must be set up before any method runs.
 */
package com.quarivel.paperkarma.subscriptions.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler
import org.json.JSONObject

class SubscriptionsTracking {
    /**
     * This is the only event whose app and Firebase names are identical, since the name already
     * uses underscores and no spaces.
     */
    fun trackViewSubscriptionScreen() {
        val appEventTrackingName = "view_subscription_screen"
        val firebaseEventTrackingName = "view_subscription_screen"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        // With a null Bundle, Firebase logs the event without parameters; every method in the
        // class does the same.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    /**
     * Changing either string starts a new event name in whichever sink receives it, so earlier
     * counts stay under the old name.
     */
    fun trackBuyMonthPressed() {
        val appEventTrackingName = "Subscription Buy Month Pressed"
        // Firebase event names may hold only letters, digits and underscores, hence the
        // underscored copy of the app name.
        val firebaseEventTrackingName = "Subscription_Buy_Month_Pressed"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    fun trackBuySixMonthPressed() {
        val appEventTrackingName = "Subscription Buy Six Month Pressed"
        val firebaseEventTrackingName = "Subscription_Buy_Six_Month_Pressed"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    fun trackBuyYearPressed() {
        val appEventTrackingName = "Subscription Buy Year Pressed"
        val firebaseEventTrackingName = "Subscription_Buy_Year_Pressed"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    /**
     * Unlike the monthly, six-month and yearly buy events, the lifetime names carry no
     * "Subscription" prefix.
     */
    fun trackLifetimeBuyPressed() {
        val appEventTrackingName = "Lifetime Buy Pressed"
        val firebaseEventTrackingName = "Lifetime_Buy_Pressed"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    /**
     * Both names keep the lowercase "subscriptions" as written; a sink that compares names exactly
     * counts a differently cased name as a separate event.
     */
    fun trackAboutSubscriptions() {

        val appEventTrackingName = "About subscriptions"
        val firebaseEventTrackingName = "About_subscriptions"

        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    /**
     * Apptentive receives the caller's event string rather than the fixed name. The properties
     * reach the event tracker only, and the other two sinks get the bare fixed names.
     */
    fun trackSubscriptionExistsDisableBuying(event: String, properties: JSONObject) {
        val appEventTrackingName = "Subscription Exists Disable Buying"
        val firebaseEventTrackingName = "Subscription_Exists_Disable_Buying"

        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.trackers.eventTracker.trackEventWithProperties(appEventTrackingName, properties)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }
    fun trackSendingReceiptToBackend() {
        val appEventTrackingName = "Subscription Sending Receipt To Our Backend API"
        // The Firebase name drops "Our" and "API" because the 47-character app name is longer than
        // Firebase's 40-character limit for event names.
        val firebaseEventTrackingName = "Subscription_Sending_Receipt_To_Backend"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    /**
     * This and the next three methods report backend outcomes: a plain error or success, then an
     * error or success for a status response.
     */
    fun trackBackendError() {
        val appEventTrackingName = "Subscription Error From Our Backend API"
        val firebaseEventTrackingName = "Subscription_Error_From_Backend"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    fun trackBackendSuccess() {
        val appEventTrackingName = "Subscription Success From Our Backend API"
        val firebaseEventTrackingName = "Subscription_Success_From_Backend"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    /**
     * These names differ from trackBackendError's, so each sink records status errors as a
     * separate event.
     */
    fun trackBackendStatusError() {
        val appEventTrackingName = "Subscription Status Error From Our Backend API"
        val firebaseEventTrackingName = "Subscription_Status_Error_From_Backend"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

    fun trackBackendStatusSuccess() {
        val appEventTrackingName = "Subscription Status Success From Our Backend API"
        // At exactly 40 characters this Firebase name sits at Firebase's event-name length limit
        // and cannot grow.
        val firebaseEventTrackingName = "Subscription_Status_Success_From_Backend"
        ApptentiveAnalyticsHandler.engageEvent(appEventTrackingName)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(appEventTrackingName)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(appEventTrackingName)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(firebaseEventTrackingName, null)
    }

}
