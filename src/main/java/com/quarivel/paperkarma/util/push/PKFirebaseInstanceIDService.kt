/*
 * Firebase messaging service that passes each new push token to AppsFlyer for uninstall tracking.
 * Incoming messages get only the default handling.
 */
package com.quarivel.paperkarma.util.push

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PKFirebaseInstanceIDService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
    }

    override fun onNewToken(token: String) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }
}
