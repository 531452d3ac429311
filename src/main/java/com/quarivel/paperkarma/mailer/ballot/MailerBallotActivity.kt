/*
 * Shows a mailer ballot screen for one unsubscribe upload request. createIntent packs the request,
 * a logic state and optional extras into an Intent. onCreate reads them back from that Intent or,
 * after recreation, from the saved Bundle, and shows the mailer name. The buttons hand off to
 * MailerBallotNavigation, Apptentive's message center or a Snackbar. onSaveInstanceState writes
 * the same keys that onCreate reads, so the two must change together.
 */
package com.quarivel.paperkarma.mailer.ballot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import apptentive.com.android.feedback.Apptentive

import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity.ImageActionState
import com.quarivel.paperkarma.mailer.ballot.navigation.MailerBallotNavigation
import com.quarivel.paperkarma.mailer.ballot.tracking.MailerBallotTracking
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.util.presentation.BaseActivity
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class MailerBallotActivity : BaseActivity() {

	companion object {

		/**
		 * REQUEST and LOGIC_STATE are always put, but the three optional values are put only when
		 * non-null, so onCreate can use hasExtra to tell them apart: originalRequestId 7 is
		 * restored as 7, while null leaves no extra and the field stays null.
		 */
		fun createIntent(
			context: Context,
			request: UnsubscribeUploadRequest,
			logicState: OoopsKeyCodeLogicStates,
			originalRequestId: Int? = null,
			imageState: ImageActionState? = null,
			originalImagePath: String? = null
		): Intent {
			val intent = Intent(context, MailerBallotActivity::class.java)
			intent.putExtra("REQUEST", request)
			intent.putExtra("LOGIC_STATE", logicState)
			originalRequestId?.let {
				intent.putExtra("ORIGINAL_REQUEST_ID", it)
			}
			originalImagePath?.let {
				intent.putExtra("ORIGINAL_IMAGE_PATH", it)
			}
			imageState?.let {
				intent.putExtra("IMAGE_STATE", it)
			}
			return intent
		}
	}

	lateinit var navigator: MailerBallotNavigation

	lateinit var request: UnsubscribeUploadRequest
	lateinit var logicState: OoopsKeyCodeLogicStates
	private var originalImagePath: String? = null
	private var imageState: ImageActionState? = null
	private var originalRequestId: Int? = null

	// Views looked up by id are kept here so each is found only once
	var viewCache: MutableMap<Int, View> = mutableMapOf()
	/**
	 * Returns the cached view if present, otherwise looks it up and stores it; a null lookup is
	 * not stored, so a missing id is searched again on every call.
	 */
	fun findCachedView(cacheKey: Int): View? =
		viewCache[cacheKey] ?: findViewById<View>(cacheKey)?.also {
			viewCache[cacheKey] = it
		}

	private val tracking = MailerBallotTracking()

	private fun initViews() {

		findCachedView(R.id.mailerNameText)!!.let {
			it as TextView
			it.text = request.mailerName
		}

		findCachedView(R.id.homeButton)!!.let {
			it as Button
			it.setOnClickListener {
				navigator.openHome()
			}
		}

		findCachedView(R.id.supportButton)!!.let {
			it as Button
			it.setOnClickListener {

				// The check answers through a callback: tracking and the message center run only
				// when it reports allowed, otherwise a long Snackbar is anchored to the support
				// button, found again from the cache.
				Apptentive.canShowMessageCenter { allowed ->
					if (allowed) {
						tracking.trackSupportScreen()

						Apptentive.showMessageCenter()
					} else {
						Snackbar.make(
							findCachedView(R.id.supportButton)!!,
							"Support can't be reached at the moment. Please, try later.",
							Snackbar.LENGTH_LONG
						).show()
					}
				}
			}
		}

		findCachedView(R.id.closeButton)!!.let {
			it as ImageView
			it.setOnClickListener {
				navigator.finish()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The layout must be set before any findCachedView call, since the !! lookups in initViews
		// would otherwise fail on null views.
		setContentView(R.layout.activity_mailer_ballot)

		setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar?)

		navigator = MailerBallotNavigation(this)

		when {
			// A saved Bundle takes precedence, so after recreation the values come from
			// onSaveInstanceState rather than the launching extras.
			savedInstanceState != null -> {
				this.request = savedInstanceState.getParcelable("REQUEST")!!
				this.originalImagePath = savedInstanceState.getString("ORIGINAL_IMAGE_PATH")
				if (savedInstanceState.containsKey("IMAGE_STATE")) {
					this.imageState = savedInstanceState.getSerializable("IMAGE_STATE") as ImageActionState?
				}
				this.logicState =
					savedInstanceState.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates
				// getInt would give 0 for a missing key, so the key check keeps a never-set id as
				// null instead of 0.
				if (savedInstanceState.containsKey("ORIGINAL_REQUEST_ID")) {
					this.originalRequestId = savedInstanceState.getInt("ORIGINAL_REQUEST_ID")
				}
			}

			else -> {
				this.request = intent.getParcelableExtra("REQUEST")!!
				this.originalImagePath = intent.getStringExtra("ORIGINAL_IMAGE_PATH")
				if (intent.hasExtra("IMAGE_STATE")) {
					this.imageState = intent.getSerializableExtra("IMAGE_STATE") as ImageActionState?
				}
				this.logicState =
					intent.getSerializableExtra("LOGIC_STATE") as OoopsKeyCodeLogicStates

				if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
					this.originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
				}
			}
		}

		// Must run after request is assigned, because it reads request.mailerName from the
		// lateinit field.
		initViews()

		tracking.trackMailerBallotView()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putParcelable("REQUEST", request)
		outState.putString("ORIGINAL_IMAGE_PATH", originalImagePath)
		outState.putSerializable("IMAGE_STATE", imageState)
		outState.putSerializable("LOGIC_STATE", logicState)
		// Put only when non-null, matching the containsKey check in onCreate; IMAGE_STATE is
		// always written, possibly as null, which the nullable cast on restore accepts.
		originalRequestId?.let { outState.putInt("ORIGINAL_REQUEST_ID", it) }
		super.onSaveInstanceState(outState)
	}
}
