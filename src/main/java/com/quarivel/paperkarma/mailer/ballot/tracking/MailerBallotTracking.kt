/*
 * Reports screen events to four analytics sinks: each method sends one readable name to the
 * Apptentive handler, the event tracker and Mixpanel, and an underscore name without parameters to
 * Firebase.
 */
package com.quarivel.paperkarma.mailer.ballot.tracking

import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.util.tracking.ApptentiveAnalyticsHandler

class MailerBallotTracking {

	fun trackSupportScreen() {
		val screen = "Profile Support Screen"
		ApptentiveAnalyticsHandler.engageEvent(screen)
		PaperKarmaApplication.trackers.eventTracker.trackEvent(screen)
		PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(screen)
		// Firebase gets its own name form and null parameters rather than the display string used
		// above.
		PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("Profile_Support_Screen", null)
	}

	fun trackMailerBallotView() {
		val screen = "Mailer Ballot screen view"
		ApptentiveAnalyticsHandler.engageEvent(screen)
		PaperKarmaApplication.trackers.eventTracker.trackEvent(screen)
		PaperKarmaApplication.mixpanelAnalytics.trackEventWithStandardProp(screen)
		PaperKarmaApplication.trackers.firebaseAnalytics.logEvent("mailer_ballot_screen_view", null)
	}
}
