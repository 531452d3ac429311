// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerConversionListener (see AppsFlyerLib.kt for why the
// real SDK can't be used): the attribution callbacks the app implements.
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?)

    fun onConversionDataFail(error: String?)

    fun onAppOpenAttribution(data: MutableMap<String, String>?)

    fun onAttributionFailure(error: String?)
}
