// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerProperties (see AppsFlyerLib.kt for why the real SDK
// can't be used): a process-wide string property table. Nothing here collects device identifiers (the real SDK
// reads the advertising id through Google Play services, which aren't here), so "advertiserId" reads null.
package com.appsflyer

class AppsFlyerProperties private constructor() {
    private val values = HashMap<String, String?>()

    fun getString(key: String): String? = synchronized(values) { values[key] }

    companion object {
        private val instance = AppsFlyerProperties()

        @JvmStatic
        fun getInstance(): AppsFlyerProperties = instance
    }
}
