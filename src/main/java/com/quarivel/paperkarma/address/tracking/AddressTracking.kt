/*
 * Reports address save, edit and creation outcomes to analytics. Each public method takes no
 * arguments and returns nothing. The class holds no state of its own; every sink is reached at
 * call time through ApptentiveAnalyticsHandler or PaperKarmaApplication's shared trackers and
 * mixpanelAnalytics, so those must be usable whenever a method runs.
 */
package com.quarivel.paperkarma.address.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

/**
 * Each method reports one event to four sinks in a fixed order. The first three take the spaced
 * name and firebaseAnalytics.logEvent takes the same name with underscores, so both spellings must be changed
 * together.
 */
public class AddressTracking {

    /**
     * Reports a completed address save.
     */
    public fun trackAddressSaved() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("Address Save")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("Address Save")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Address Save")

        // Firebase event names allow only letters, digits and underscores, which is why the spaces
        // become underscores here. The null argument sends the event with no parameters.
        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Address_Save", null)
    }

    /**
     * Reports a completed save from the edit flow, under a name separate from trackAddressSaved.
     */
    public fun trackEditAddressSaved() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("Edit Address Save")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("Edit Address Save")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Edit Address Save")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Edit_Address_Save", null)
    }

    /**
     * "CreateAddress" has no internal space while the rest of the name does, so the Firebase form
     * is CreateAddress_Validations_Failed. Copy these strings exactly rather than retyping them.
     */
    public fun trackCreateAddressValidationsFailed() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("CreateAddress Validations Failed")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("CreateAddress Validations Failed")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("CreateAddress Validations Failed")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("CreateAddress_Validations_Failed", null)
    }

    /**
     * Reports that address creation failed after the validation step. Its name is distinct from
     * the validation-failure event.
     */
    public fun trackCreateAddressFailed() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("CreateAddress Failed")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("CreateAddress Failed")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("CreateAddress Failed")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("CreateAddress_Failed", null)
    }

    /**
     * Reports a successful address creation.
     */
    public fun trackCreateAddressSucceeded() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("CreateAddress Succeeded")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("CreateAddress Succeeded")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("CreateAddress Succeeded")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("CreateAddress_Succeeded", null)
    }

    /**
     * Spelled "EditAddress" with no space, unlike "Edit Address Save" above, so the two edit
     * events do not share a prefix.
     */
    public fun trackEditAddressSucceeded() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("EditAddress Succeeded")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("EditAddress Succeeded")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("EditAddress Succeeded")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("EditAddress_Succeeded", null)
    }

    /**
     * The lowercase "address" carries through to the Firebase name Added_address. Event names are
     * matched exactly, case included.
     */
    public fun trackAddedAddress() {

        // Apptentive Tracking
        ApptentiveAnalyticsHandler.engageEvent("Added address")

        PaperKarmaApplication.trackers.eventTracker.trackEvent("Added address")

        PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp("Added address")

        PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Added_address", null)
    }
}
