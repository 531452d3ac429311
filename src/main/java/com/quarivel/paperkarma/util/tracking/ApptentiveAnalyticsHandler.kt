/*
 * Thin wrappers that pass user identity and engagement events straight to Apptentive.
 */
package com.quarivel.paperkarma.util.tracking

import apptentive.com.android.feedback.Apptentive

import com.quarivel.paperkarma.model.PKUser

import java.util.HashMap

object ApptentiveAnalyticsHandler {

    fun setPersonDetails(user: PKUser) {
        // Sets both the email and the name on every call, whatever the earlier values were.
        Apptentive.setPersonEmail(user.email)
        Apptentive.setPersonName(user.name)
    }

    fun engageEvent(event: String) = Apptentive.engage(event)

    fun engageEventWithProperties(event: String, properties: HashMap<String, Any>) =
        Apptentive.engage(event, properties)

}
