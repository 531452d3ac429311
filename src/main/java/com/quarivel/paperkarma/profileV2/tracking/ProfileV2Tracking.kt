/*
 * Sends the profile menu's analytics events: ProfileV2Activity calls trackProfileScreenViewed once
 * in onCreate and one press method per button tap. The class holds no state of its own, so an
 * instance can be kept and reused for every call. Every sink is reached through static members of
 * PaperKarmaApplication and ApptentiveAnalyticsHandler. Each call runs on the caller's thread,
 * which is the UI thread when it comes from a click listener. The four sends run in a fixed order,
 * so an exception from one sink stops the sinks after it.
 */
package com.quarivel.paperkarma.profileV2.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Every method sends one event to four sinks. The spaced name goes to Apptentive, eventTracker.trackEvent
 * and mixpanelAnalytics. The underscored name goes to firebaseAnalytics.logEvent with no parameters.
 * A new event needs both spellings kept matching, e.g. "Settings Pressed" / "Settings_Pressed".
 */
class ProfileV2Tracking {

    /**
     * The spaced name goes first to Apptentive and then to the event tracker and Mixpanel; the
     * underscored Firebase name is sent last.
     */
    fun trackAboutPressed() {
        val engageEvent = "About Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "About_Pressed"
        // The null bundle logs the event with no parameters. Firebase event names allow only
        // letters, digits and underscores, so this spelling cannot carry the spaces of the name
        // above.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    /**
     * Both spellings carry a "Profile" prefix, so the event is "Profile Addresses Pressed" and not
     * "Addresses Pressed". Renaming either string sends the event to every sink under a new name.
     */
    fun trackProfileAddressesPressed() {
        val engageEvent = "Profile Addresses Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Profile_Addresses_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    fun trackFaqsPressed() {
        // "FAQs" keeps its capitals in both spellings; Firebase event names are case-sensitive, so
        // "Faqs_Pressed" would count as a separate event.
        val engageEvent = "FAQs Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "FAQs_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    fun trackFollowUsPressed() {
        val engageEvent = "Follow Us Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Follow_Us_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    /**
     * The method name has no "Profile", but both event strings do: "Profile Subscriptions Pressed"
     * and "Profile_Subscriptions_Pressed". Search by the string, not by the method name, when
     * matching events to code.
     */
    fun trackSubscriptionsPressed() {
        val engageEvent = "Profile Subscriptions Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Profile_Subscriptions_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    fun trackAccountDetailsPressed() {
        val engageEvent = "Account Details Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Account_Details_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    fun trackSettingsPressed() {
        val engageEvent = "Settings Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Settings_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    fun trackSupportPressed() {
        val engageEvent = "Support Pressed"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Support_Pressed"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

    /**
     * Called from ProfileV2Activity.onCreate, so a recreated activity, for example after rotation,
     * sends this event again. The names are "Profile Screen" and "Profile_Screen", with no
     * "Pressed" suffix.
     */
    fun trackProfileScreenViewed() {
        val engageEvent = "Profile Screen"
        ApptentiveAnalyticsHandler.engageEvent(engageEvent)

        PaperKarmaApplication.trackers.eventTracker.trackEvent(engageEvent)
        PaperKarmaApplication.mixpanelAnalytics
            .trackEventWithStandardProp(engageEvent)

        val eventName = "Profile_Screen"
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent(eventName, null)
    }

}
