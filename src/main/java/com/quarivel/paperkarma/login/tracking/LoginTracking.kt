/*
 * Reports login-screen analytics: the view when the screen opens, then success or failure. It uses
 * the same sinks on PaperKarmaApplication as KeycodeTracking and keeps no state. Firebase names
 * are written as literals, so changing an event's text needs a matching edit to its Firebase name.
 */
package com.quarivel.paperkarma.login.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each method sends one event to four sinks. The firebaseAnalytics call gets the underscored form of
 * the event text.
 */
class LoginTracking {
    /**
     * Called from LoginActivity.onCreate, so it fires every time the screen is created, including
     * after recreation.
     */
    fun trackLoginView(){
        val event = "Login View"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(event)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Login_View",null)
    }

    /**
     * Mixpanel gets "fb_mobile_login" instead of the event text, while the other three sinks get
     * "Login Succeeded".
     */
    fun trackLoginSucceeded(){
        val event = "Login Succeeded"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("fb_mobile_login")
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Login_Succeeded",null)
    }

    /**
     * Called from LoginActivity.onError for every PKError the service reports, whatever its
     * contents.
     */
    fun trackLoginFailed(){
        val event = "Login Failed"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.trackers.eventTracker.trackEvent(event)
        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(event)
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Login_Failed",null)
    }
}
