package com.quarivel.paperkarma.address.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each method reports one event to four sinks in a fixed order. The first three take the spaced
 * name and recordEvent takes the same name with underscores, so both spellings must be changed
 * together.
 */
public class AddressTracking {

    public fun trackAddressSaved() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("Address Save")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("Address Save")

        PaperKarmaApplication.analyticsTracker().trackEvent("Address Save")

        // Spaces become underscores for this sink, and the second argument is always null here.
        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("Address_Save", null)
    }

    public fun trackEditAddressSaved() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("Edit Address Save")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("Edit Address Save")

        PaperKarmaApplication.analyticsTracker().trackEvent("Edit Address Save")

        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("Edit_Address_Save", null)
    }

    public fun trackCreateAddressValidationsFailed() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("CreateAddress Validations Failed")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("CreateAddress Validations Failed")

        PaperKarmaApplication.analyticsTracker().trackEvent("CreateAddress Validations Failed")

        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("CreateAddress_Validations_Failed", null)
    }

    public fun trackCreateAddressFailed() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("CreateAddress Failed")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("CreateAddress Failed")

        PaperKarmaApplication.analyticsTracker().trackEvent("CreateAddress Failed")

        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("CreateAddress_Failed", null)
    }

    public fun trackCreateAddressSucceeded() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("CreateAddress Succeeded")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("CreateAddress Succeeded")

        PaperKarmaApplication.analyticsTracker().trackEvent("CreateAddress Succeeded")

        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("CreateAddress_Succeeded", null)
    }

    /**
     * The names are not uniform ("Edit Address Save" against "EditAddress Succeeded"), so anything
     * matching on them needs the exact string used here.
     */
    public fun trackEditAddressSucceeded() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("EditAddress Succeeded")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("EditAddress Succeeded")

        PaperKarmaApplication.analyticsTracker().trackEvent("EditAddress Succeeded")

        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("EditAddress_Succeeded", null)
    }

    public fun trackAddedAddress() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("Added address")

        PaperKarmaApplication.analyticsComponent().eventTracker().logEvent("Added address")

        PaperKarmaApplication.analyticsTracker().trackEvent("Added address")

        PaperKarmaApplication.analyticsComponent().eventRecorder().recordEvent("Added_address", null)
    }
}
