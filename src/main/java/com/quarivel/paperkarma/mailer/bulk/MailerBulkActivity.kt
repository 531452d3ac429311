/*
 * Shows a bulk-mailer screen with the same launch, restore and save flow as the ballot screen.
 * createIntent writes REQUEST and LOGIC_STATE plus any non-null optional extras. onCreate reads
 * them from the saved Bundle when present or else from the Intent, and onSaveInstanceState writes
 * them back under the same keys. Unlike the ballot screen it extends AppCompatActivity directly,
 * has no support button, and routes home and close through MailerDMLNavigator.
 */
package com.quarivel.paperkarma.mailer.bulk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity.ImageActionState
import com.quarivel.paperkarma.mailer.bulk.tracking.MailerBulkTracking
import com.quarivel.paperkarma.mailer.dml.navigation.MailerDMLNavigator
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates

class MailerBulkActivity : AppCompatActivity() {

	companion object {

		/**
		 * Optional values are added only when non-null, so a null originalImagePath leaves no
		 * ORIGINAL_IMAGE_PATH extra and getStringExtra later yields null.
		 */
		fun createIntent(
			context: Context,
			request: UnsubscribeUploadRequest,
			logicState: OoopsKeyCodeLogicStates,
			originalRequestId: Int? = null,
			imageState: ImageActionState? = null,
			originalImagePath: String? = null
		): Intent {
			val intent = Intent(context, MailerBulkActivity::class.java)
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

	lateinit var navigator: MailerDMLNavigator

	lateinit var request: UnsubscribeUploadRequest
	lateinit var logicState: OoopsKeyCodeLogicStates
	private var originalImagePath: String? = null
	private var imageState: ImageActionState? = null
	private var originalRequestId: Int? = null

	// Views looked up by id are kept here so each is found only once
	var viewCache: MutableMap<Int, View> = mutableMapOf()
	/**
	 * A hit returns the stored view; a miss calls findViewById and stores only non-null results.
	 */
	fun findCachedView(cacheKey: Int): View? =
			viewCache[cacheKey] ?: findViewById<View>(cacheKey)?.also {
				viewCache[cacheKey] = it
			}

	private val tracking = MailerBulkTracking()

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

		findCachedView(R.id.closeButton)!!.let {
			it as ImageView
			it.setOnClickListener {
				navigator.closeActivity()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Setting the layout first lets the !! lookups in initViews find their views.
		setContentView(R.layout.activity_mailer_bulk)

		setSupportActionBar(findCachedView(R.id.toolbar) as Toolbar?)

		// Created before initViews, whose click listeners call this navigator.
		navigator = MailerDMLNavigator(this)

		when {
			savedInstanceState != null -> {
				this.request = savedInstanceState.getParcelable("REQUEST")!!
				this.originalImagePath = savedInstanceState.getString("ORIGINAL_IMAGE_PATH")
				if (savedInstanceState.containsKey("IMAGE_STATE")) {
					this.imageState = savedInstanceState.getSerializable("IMAGE_STATE") as ImageActionState?
				}
				this.logicState =
						savedInstanceState.getSerializable("LOGIC_STATE") as OoopsKeyCodeLogicStates
				// Checked before getInt, which would return 0 for a missing key and turn a null id
				// into 0.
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

				// The default 0 is never used, because getIntExtra is reached only when the extra
				// exists.
				if (intent.hasExtra("ORIGINAL_REQUEST_ID")) {
					this.originalRequestId = intent.getIntExtra("ORIGINAL_REQUEST_ID", 0)
				}
			}
		}

		initViews()

		tracking.trackScreenView()
	}

	override fun onSaveInstanceState(outState: Bundle) {

		outState.putParcelable("REQUEST", request)
		outState.putString("ORIGINAL_IMAGE_PATH", originalImagePath)
		outState.putSerializable("IMAGE_STATE", imageState)
		outState.putSerializable("LOGIC_STATE", logicState)
		// Skipped when null, so the containsKey check on restore leaves the field null after
		// recreation.
		originalRequestId?.let {
			outState.putInt("ORIGINAL_REQUEST_ID", it)
		}

		super.onSaveInstanceState(outState)
	}
}
