package com.quarivel.paperkarma.login.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each method sends one event to four sinks. The getAnalytics() call gets the underscored form of
 * the event text.
 */
class LoginTracking {
    fun trackLoginView(){
        var event = "Login View"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.getInstance().getTracker().S(event)
        PaperKarmaApplication.getEventLogger().h(event)
        PaperKarmaApplication.getInstance().getAnalytics().a("Login_View",null)
    }

    fun trackLoginSucceeded(){
        var event = "Login Succeeded"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.getInstance().getTracker().S(event)
        // This logger gets a fixed name instead of "Login Succeeded". The other sinks get the
        // event text.
        PaperKarmaApplication.getEventLogger().h("fb_mobile_login")
        PaperKarmaApplication.getInstance().getAnalytics().a("Login_Succeeded",null)
    }

    fun trackLoginFailed(){
        var event = "Login Failed"
        ApptentiveAnalyticsHandler.engageEvent(event)
        PaperKarmaApplication.getInstance().getTracker().S(event)
        PaperKarmaApplication.getEventLogger().h(event)
        PaperKarmaApplication.getInstance().getAnalytics().a("Login_Failed",null)
    }
}
