/*
 * Shows a processed scan image while it is uploaded for company matching, then sends the user to a
 * confirmation screen based on the result. onCreate reads the image paths and image state from the
 * intent or the saved bundle, and setUpViews wires the buttons, the list and the previews.
 * onResume registers the activity as the service's delegate and starts an upload only if the
 * service has no group and no upload in progress. Results come back through onLoaded,
 * onDataReceived and onError; a tap on a listed match comes back through onMatchSelected. Close,
 * back and retake all leave through exitWithCleanup, which deletes the image files only for the
 * TAKE_PHOTO state.
 */
package com.quarivel.paperkarma.horus

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.horus.adapter.HorusAdapter
import com.quarivel.paperkarma.horus.navigation.HorusNavigation
import com.quarivel.paperkarma.horus.tracking.HorusTracking
import com.quarivel.paperkarma.model.HorusGroup
import com.quarivel.paperkarma.model.Match
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.model.ui.HorusState
import com.quarivel.paperkarma.service.horus.HorusService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

import kotlinx.android.synthetic.main.activity_horus.*

import java.io.File

class HorusActivity : AppCompatActivity(), PresentationDataDelegate, HorusCallback {
	private var imagePath: String? = null
	private var imageActionState: HomeActivity.ImageActionState? = null
	private var group: HorusGroup? = null
	lateinit var service: HorusService
	lateinit var processedImagePath: String
	lateinit var adapter: HorusAdapter
	private val tracking = HorusTracking()
	private var matches = ArrayList<Match>()
	lateinit var navigator: HorusNavigation

	companion object {
		/**
		 * The extra keys must match those read in onCreate and written in onSaveInstanceState.
		 * processedImagePath is required, while imagePath and imageActionState may be null.
		 */
		fun createIntent(context: Context, processedImagePath: String, imagePath: String?, imageActionState: HomeActivity.ImageActionState?): Intent {
			val intent = Intent(context, HorusActivity::class.java)
			intent.putExtra("IMAGE_PATH", imagePath)
			intent.putExtra("PROCESSED_IMAGE_PATH", processedImagePath)
			intent.putExtra("IMAGE_STATE", imageActionState)
			return intent
		}
	}

	/**
	 * matches is reassigned in onDataReceived after the adapter was built with the earlier list,
	 * so the new items are copied in here before the list redraws.
	 */
	private fun refreshMatches() {
		adapter.clearItems()
		adapter.addItems(matches)
		adapter.notifyDataSetChanged()
	}

	private fun setUpViews() {
		selectManualButton.setOnClickListener(this@HorusActivity::onSelectManualClicked)
		matchesRecyclerView.layoutManager = LinearLayoutManager(matchesRecyclerView.context)
		adapter = HorusAdapter(this@HorusActivity, matches, this)
		matchesRecyclerView.adapter = adapter
		retakeImage.setOnClickListener(this@HorusActivity::onRetakeClicked)
		closeButton.setOnClickListener(this@HorusActivity::onCloseClicked)
		// Sets the no-company message before any result has arrived.
		showUnableToFindCompany()
		// Both image views load the same processed file with centre cropping and full disk
		// caching.
		val options = RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
		Glide.with(this).load(processedImagePath).apply(options).into(retakeImage)
		Glide.with(this).load(processedImagePath).apply(options).into(previewImage)
	}

	private fun onSelectManualClicked(view: View) {
		val state = HorusState(HorusState.Flow.FromSelectManual, group)
		navigator.openConfirmScanForManualSelection(state, processedImagePath, imagePath, imageActionState)
	}

	private fun onRetakeClicked(view: View) {
		AlertDialog.Builder(this)
				.setTitle("Hey")
				.setMessage("Are you sure you want to retake the image?")
				.setPositiveButton("OK", this::onRetakeConfirmed)
				.setNegativeButton("Nope", this::onRetakeCancelled)
				.create()
				.show()
	}

	private fun onRetakeConfirmed(dialog: DialogInterface, which: Int) {
		// Sets the shared retake flag before closing; this is the only difference from the close
		// path.
		AppConfig.retake = true
		exitWithCleanup()
	}

	private fun onRetakeCancelled(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}

	private fun onCloseClicked(view: View) {
		exitWithCleanup()
	}

	private fun initService() {
		service = HorusService()
	}

	private fun setLoadingVisible(visible: Boolean) {
		if (visible) {
			findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
		} else {
			findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
		}
	}

	/**
	 * Files are removed only when the state is TAKE_PHOTO. For any other state, including null,
	 * both files are kept. imagePath may be null here.
	 */
	fun exitWithCleanup() {
		if (imageActionState == HomeActivity.ImageActionState.TAKE_PHOTO) {
			Helper.deleteFile(processedImagePath)
			Helper.deleteFile(imagePath)
		}
		finish()
	}

	fun showUnableToFindCompany() {
		noCompanyText.text = getString(R.string.unable_to_find_company)
	}

	override fun onLoaded() {
		tracking.trackScanMailDetected()
		setLoadingVisible(false)
	}

	override fun onDataReceived(data: Any?) {
		if (data is HorusGroup) {
			this.group = data
			this.matches = data.all
			// With a winning match, the list is skipped and the best match goes straight to
			// confirmation.
			if (data.hasWinnerMatch()) {
				val state = HorusState(HorusState.Flow.Best, this.group, this.group?.best)
				navigator.openConfirmScan(state, processedImagePath, imagePath, imageActionState)
			} else if (data.all.isNotEmpty()) { // a list of viable choices: show them in the adapter
				this.group = data
				this.matches = data.all
				refreshMatches()
			} else { // no matches
				val state = HorusState(HorusState.Flow.NoResults, null, null)
				navigator.openConfirmScan(state, processedImagePath, imagePath, imageActionState)
			}
		}
	}

	/**
	 * Any error goes to the same NoResults confirmation as an empty result, so the user can still
	 * continue.
	 */
	override fun onError(error: PKError) { // this is an outright failure
		val state = HorusState(HorusState.Flow.NoResults, null, null)
		navigator.openConfirmScan(state, processedImagePath, imagePath, imageActionState)
	}

	override fun onBackPressed() {
		exitWithCleanup();
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_horus)
		navigator = HorusNavigation(this)
		// On a first launch the values come from the intent; after recreation they come from the
		// bundle written in onSaveInstanceState. The !! throws if PROCESSED_IMAGE_PATH is absent
		// from either source.
		if (savedInstanceState == null) {
			processedImagePath = intent.getStringExtra("PROCESSED_IMAGE_PATH")!!
			imagePath = intent.getStringExtra("IMAGE_PATH")
			if (intent.hasExtra("IMAGE_STATE")) {
				imageActionState = intent.getSerializableExtra("IMAGE_STATE") as HomeActivity.ImageActionState?
			}
		} else {
			processedImagePath = savedInstanceState.getString("PROCESSED_IMAGE_PATH")!!
			imagePath = savedInstanceState.getString("IMAGE_PATH")
			if (savedInstanceState.containsKey("IMAGE_STATE")) {
				imageActionState = savedInstanceState.getSerializable("IMAGE_STATE") as HomeActivity.ImageActionState?
			}
		}

		// The paths must be read before this call, because setUpViews loads processedImagePath
		// into the previews. The service must exist before onResume uses it.
		setUpViews()
		initService()
		tracking.trackScanMailSendAttempted()
	}

	override fun onPause() {
		// Detaching here means results that arrive while paused are not delivered to this
		// activity. onResume attaches it again.
		service.detachDelegate()
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		service.setDelegate(this)
		// If the service already has a group or is uploading, don't upload the file again.
		if (!service.hasGroupOrUploading()) {
			// If the path is empty, no upload starts and the loading overlay keeps its current
			// visibility.
			if (!processedImagePath.isEmpty()) {
				setLoadingVisible(true)
				if (!processedImagePath.isEmpty()) {
					service.uploadImage(File(processedImagePath))
				}
			}
		} else {
			// The overlay is hidden when the service already has a group or an upload in progress.
			setLoadingVisible(false)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("PROCESSED_IMAGE_PATH", processedImagePath)
		outState.putString("IMAGE_PATH", imagePath)
		outState.putSerializable("IMAGE_STATE", imageActionState)
	}

	/**
	 * A tap on a listed match uses the FromListOfResults flow with that match and records the
	 * got-company event.
	 */
	override fun onMatchSelected(match: Match) {
		val state = HorusState(HorusState.Flow.FromListOfResults, group, match)
		tracking.trackScanMailGotCompany()
		navigator.openConfirmScan(state, processedImagePath, imagePath, imageActionState)
	}
}
