/*
 * Singleton of mutable process-wide values: the current AppState, camera retake flags, and data
 * carried through the Try It flow. Any caller reads or writes the fields directly, so values
 * persist until changed or until resetTryPaperKarmaStaticState runs.
 */
package com.quarivel.paperkarma.model.ui

import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.Match

object AppConfig {

    /**
     * Default flow when User start Search Flow
     */
    var state = AppState.Normal


    // camera
    var imageActionState : HomeActivity.ImageActionState? = null
    var retake = false

    var refreshSubscriptionStatusFromBackendAfterVisitingSubscriptionScreen = false
    var consumeLifetimeProductTestFlag = false // for debug only

    var horusStateFromTry : HorusState? = null
    var takenImageFromTry : String? = null
    var originalImagePath : String? = null
    var finalChosenMatchTry : Match? = null
    var notShownThisAppLaunch = true

    enum class AppState {
        Normal,
        TryPaperKarma // Try It flow
    }

    /**
     * Returns state to Normal and clears the Try horus state, taken image and chosen match; every
     * other field keeps its current value.
     */
    fun resetTryPaperKarmaStaticState() {
        state = AppState.Normal
        horusStateFromTry = null
        takenImageFromTry = null
        finalChosenMatchTry = null

    }
}
