package com.quarivel.paperkarma

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.quarivel.paperkarma.util.tracking.AppsFlyerAnalyticsHandler
import com.quarivel.paperkarma.util.tracking.MixpanelAnalyticsHandler
import org.json.JSONObject

/**
 * The application: holds the app-wide context and the analytics sinks the *Tracking classes use.
 */
class PaperKarmaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        // Firebase messaging (PKFirebaseInstanceIDService) needs the default FirebaseApp.
        FirebaseApp.initializeApp(this)
        AppsFlyerAnalyticsHandler.init()
        MixpanelAnalyticsHandler.getMixpanelApi()
    }

    /**
     * Hands events to AppsFlyer.
     */
    class EventTracker {
        fun trackEvent(eventName: String) =
            AppsFlyerAnalyticsHandler.logEvent(getAppContext(), eventName, emptyMap())

        fun trackEventWithProperties(eventName: String, properties: JSONObject) =
            AppsFlyerAnalyticsHandler.logEvent(getAppContext(), eventName,
                properties.keys().asSequence().associateWith { properties.get(it) })
    }

    /**
     * Firebase Analytics is not part of this build, so its events are only logged.
     */
    class FirebaseAnalytics {
        fun logEvent(eventName: String, params: Bundle?) {
            Log.d("FirebaseAnalytics", "$eventName $params")
        }
    }

    /**
     * Hands events to Mixpanel, which adds its standard properties.
     */
    class MixpanelAnalytics {
        fun trackEventWithStandardProp(eventName: String) =
            MixpanelAnalyticsHandler.getMixpanelApi().track(eventName)
    }

    class Trackers {
        val eventTracker = EventTracker()
        val firebaseAnalytics = FirebaseAnalytics()
    }

    companion object {
        private lateinit var application: PaperKarmaApplication

        val trackers = Trackers()
        val mixpanelAnalytics = MixpanelAnalytics()

        fun getInstance(): PaperKarmaApplication = application

        fun getAppContext(): Context = application.applicationContext
    }
}
