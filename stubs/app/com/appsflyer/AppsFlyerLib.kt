// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib: every served af-android-sdk (6.10.0-6.13.0) throws
// NoClassDefFoundError from init() under Robolectric, as it reaches optional classes that aren't to be had
// (com.miui.referrer.*, com.appsflyer.lvl.*). There is no AppsFlyer server here either, so this one records
// what the app gives it (dev key, listeners, events, uninstall token) and keeps a per-install AppsFlyer id.
package com.appsflyer

import android.content.Context
import com.appsflyer.attribution.AppsFlyerRequestListener
import java.util.UUID

class AppsFlyerLib private constructor() {
    var devKey: String? = null
        private set
    var conversionListener: AppsFlyerConversionListener? = null
        private set
    var isStarted = false
        private set
    var uninstallToken: String? = null
        private set
    /** Every logged event, in order: name to values. */
    val loggedEvents: MutableList<Pair<String, Map<String, Any?>?>> = mutableListOf()

    fun init(devKey: String, conversionListener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        this.conversionListener = conversionListener
        return this
    }

    fun start(context: Context, devKey: String?, requestListener: AppsFlyerRequestListener?) {
        if (devKey != null) this.devKey = devKey
        isStarted = true
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any?>?) {
        synchronized(loggedEvents) { loggedEvents.add(eventName to eventValues?.toMap()) }
    }

    fun updateServerUninstallToken(context: Context, token: String?) {
        uninstallToken = token
    }

    /** The id of this install: made on first use and kept in the app's preferences. */
    fun getAppsFlyerUID(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(UID_KEY, null) ?: "${System.currentTimeMillis()}-${UUID.randomUUID()}".also {
            prefs.edit().putString(UID_KEY, it).apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "appsflyer-stand-in"
        private const val UID_KEY = "appsflyer_uid"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
