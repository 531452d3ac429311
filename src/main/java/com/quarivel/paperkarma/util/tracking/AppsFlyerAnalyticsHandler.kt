/*
 * Starts the AppsFlyer SDK with a fixed dev key and the application context, and forwards events
 * to it. The init method must run before logEvent so that the SDK has been initialised and
 * started. The conversion and request callbacks react to nothing: successes and failures are both
 * dropped.
 */
package com.quarivel.paperkarma.util.tracking

import android.content.Context

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.quarivel.paperkarma.PaperKarmaApplication

object AppsFlyerAnalyticsHandler {

    private const val appsFlyerDevKey = "YOUR_APPSFLYER_DEV_KEY"
    private const val logTag = "AppsFlyerAnalytics"

    private fun initializeAppsFlyer() {
        val conversionDataListener = object: AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                conversionData?.map { }
            }

            override fun onConversionDataFail(error: String?) {
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                data?.map { }
            }

            override fun onAttributionFailure(error: String?) {
            }

        }
        // The SDK is set up with init before start is called. Both calls use the application
        // context, so no activity is held.
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionDataListener, PaperKarmaApplication.getAppContext())
        AppsFlyerLib.getInstance().start(PaperKarmaApplication.getAppContext(), appsFlyerDevKey, object :
            AppsFlyerRequestListener {
            override fun onSuccess() {
            }

            override fun onError(errorCode: Int, errorDesc: String) {
            }
        })
    }

    /**
     * @see [appsFlyerDevKey]
     */
    fun init() {
        initializeAppsFlyer()
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>) {
        // The context passed by the caller is used, not the application context.
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }

}
