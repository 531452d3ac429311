/*
 * Shows a scanned mailer image with the matched company name and a pager of the user's addresses,
 * then sends an unsubscribe request for the address on screen. The scan state and image paths
 * arrive as intent extras built by createIntent, and they are restored from the saved bundle after
 * recreation. onCreate derives the match from the global AppConfig state and the scan flow, and it
 * may open manual company selection at once. Company and address picks come back through
 * onActivityResult. Submit checks the subscription state. sendRequest then either uploads through
 * ConfirmScanService or opens a screen for the mailer type, and the service answers through the
 * delegate callbacks, which are attached in onResume and detached in onPause.
 */
package com.quarivel.paperkarma.confirmscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.confirmscan.adapter.AddressConfirmScanAdapter
import com.quarivel.paperkarma.confirmscan.navigation.ConfirmScanNavigation
import com.quarivel.paperkarma.confirmscan.tracking.ConfirmScanTracking
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.Match
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.model.ui.HorusState
import com.quarivel.paperkarma.selectcompanymanual.CompanySelectionResult
import com.quarivel.paperkarma.selectcompanymanual.CompanySelectionResult.ChooseCompany
import com.quarivel.paperkarma.service.confirmservice.ConfirmScanService
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates
import kotlinx.android.synthetic.main.activity_confirm_scan.*

class ConfirmScanActivity : AppCompatActivity(), PresentationDataDelegate {

    lateinit var navigator: ConfirmScanNavigation
    lateinit var service: ConfirmScanService

    // Both are required. onCreate reads them with !!, so a launch or restore without them throws.
    lateinit var horusState: HorusState
    lateinit var processedImagePath: String
    // Optional. When imageState is TAKE_PHOTO, closeScreen deletes both image files.
    private var imagePath: String? = null
    private var imageState: HomeActivity.ImageActionState? = null

    lateinit var adapter: AddressConfirmScanAdapter
    // Rebuilt from the service on each updateAddressList call. Its order matches the pager pages,
    // so sendRequest picks the address by the pager's current index.
    private var addresses = ArrayList<PKAddress>()
    // Null means no company was identified. showCompanyName then shows the not-found text in red,
    // and subscribed users are asked to search before a request is sent.
    private var match: Match? = null
    // Updated from every company selection result, including cancelled ones, which reset it to
    // NOT_SET when they carry no result.
    private var chosenCompany = ChooseCompany.NOT_SET

    private val tracking = ConfirmScanTracking()

    // Saves the four values onCreate needs under the same keys as the intent extras, so the
    // restore branch reads them the same way.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(INTENT_EXTRA_HORUS_STATE, horusState)
        outState.putString(INTENT_EXTRA_PROCESSED_IMAGE_PATH, processedImagePath)
        outState.putString(INTENT_EXTRA_IMAGE_PATH, imagePath)
        outState.putSerializable(INTENT_EXTRA_IMAGE_STATE, imageState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_scan)

        navigator = ConfirmScanNavigation(this)

        // A null bundle means a fresh start, so the values come from the launching intent.
        // Otherwise they come from the state saved in onSaveInstanceState.
        when (savedInstanceState) {
            null -> {
                horusState = intent.getParcelableExtra(INTENT_EXTRA_HORUS_STATE)!!
                processedImagePath = intent.getStringExtra(INTENT_EXTRA_PROCESSED_IMAGE_PATH)!!
                // These extras are present only when createIntent received non-null values, so
                // their fields stay null otherwise.
                if (intent.hasExtra(INTENT_EXTRA_IMAGE_PATH)) {
                    imagePath = intent.getStringExtra(INTENT_EXTRA_IMAGE_PATH)
                }
                if (intent.hasExtra(INTENT_EXTRA_IMAGE_STATE)) {
                    imageState = intent.getSerializableExtra(INTENT_EXTRA_IMAGE_STATE) as HomeActivity.ImageActionState?
                }
            }
            else -> {
                horusState = savedInstanceState.getParcelable(INTENT_EXTRA_HORUS_STATE)!!
                processedImagePath = savedInstanceState.getString(INTENT_EXTRA_PROCESSED_IMAGE_PATH)!!
                imagePath = savedInstanceState.getString(INTENT_EXTRA_IMAGE_PATH)
                if (savedInstanceState.containsKey(INTENT_EXTRA_IMAGE_STATE)) {
                    imageState = savedInstanceState.getSerializable(INTENT_EXTRA_IMAGE_STATE) as HomeActivity.ImageActionState?
                }
            }
        }

        // Chooses the initial match. In TryPaperKarma, a match already stored in
        // AppConfig.finalChosenMatchTry by an earlier company selection wins over the scan result.
        when (AppConfig.state) {
            AppConfig.AppState.TryPaperKarma -> {
                val finalChosenMatch = AppConfig.finalChosenMatchTry
                if (finalChosenMatch != null) {
                    match = finalChosenMatch
                } else {
                    // Fallback to the flow of the scan result
                    when (horusState.flow) {
                        HorusState.Flow.Best -> match = horusState.best()
                        HorusState.Flow.FromListOfResults -> match = horusState.selectedMatch
                        // The selection screen opens immediately, and match stays null until its
                        // result arrives in onActivityResult.
                        HorusState.Flow.FromSelectManual -> openCompanySelection(horusState)
                        else -> {}
                    }
                }

                // Once an auth token exists, the app leaves TryPaperKarma, so later taps on this
                // screen take the Normal branches.
                if (APIUtils.hasAuthToken()) {
                    AppConfig.state = AppConfig.AppState.Normal
                }
            }

            AppConfig.AppState.Normal -> {
                when (horusState.flow) {
                    HorusState.Flow.Best -> match = horusState.best()
                    HorusState.Flow.FromListOfResults -> match = horusState.selectedMatch
                    HorusState.Flow.FromSelectManual -> openCompanySelection(horusState)
                    // Only the Normal state handles NoResults, by opening selection with an empty
                    // state. In TryPaperKarma, NoResults leaves match null.
                    HorusState.Flow.NoResults -> openCompanySelection(HorusState.empty())
                    else -> {}
                }
            }

            else -> {}
        }

        // setupViews must run first, because updateAddressList, called from initService, uses the
        // adapter and views created there.
        setupViews()
        initService()

        tracking.trackScreenView()
    }

    // The delegate is attached before hasResultOrUploading is called, so any callback that call
    // triggers reaches this activity. onPause detaches it again.
    override fun onResume() {
        super.onResume()
        service.setDelegate(this)
        service.hasResultOrUploading()
    }

    override fun onPause() {
        service.detachDelegate()
        super.onPause()
    }

    private fun setupViews() {
        ivClose.setOnClickListener { closeScreen() }

        // DiskCacheStrategy.ALL keeps both the source and the center-cropped image in Glide's disk
        // cache.
        val requestOptions = RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
        Glide.with(this)
                .load(processedImagePath)
                .apply(requestOptions)
                .into(ivTakenImage)

        // Tapping the photo offers a retake rather than a preview.
        ivTakenImage.setOnClickListener { onRetakeClicked() }

        adapter = AddressConfirmScanAdapter(this, addresses)
        vpAddressConfirmScan.adapter = adapter

        btnSubmit.setOnClickListener { onSubmitClicked() }

        // Reopens company selection with the current scan state so the user can pick a different
        // company.
        btnReload.setOnClickListener { openCompanySelection(horusState) }

        btnAddCompanyManual.setOnClickListener { onSelectAddressClicked() }

        btnDontSeeYourAddress.setOnClickListener { onAddAddressClicked() }

        showCompanyName()
    }

    private fun initService() {
        // Creates the service, then fills the pager, with the stored default address moved to the
        // front when it is present.
        service = ConfirmScanService()
        updateAddressList(null)
    }

    // Clears the TryPaperKarma data held in AppConfig. The image files are deleted only for the
    // TAKE_PHOTO state, and other states keep their files.
    private fun closeScreen() {
        AppConfig.resetTryPaperKarmaStaticState() // Reset static data when closing screen
        if (imageState === HomeActivity.ImageActionState.TAKE_PHOTO) {
            Helper.deleteFile(processedImagePath)
            Helper.deleteFile(imagePath)
        }
        finish()
    }

    override fun onBackPressed() {
        closeScreen()
    }

    private fun onRetakeClicked() {
        val dialogBuilder = AlertDialog.Builder(this)
        // On OK, AppConfig.retake is set and the screen closes through closeScreen, so taken
        // photos are deleted as on any close.
        dialogBuilder.setTitle("Hey")
            .setMessage("Are you sure you want to retake the image?")
            .setPositiveButton("OK") { _, _ ->
                AppConfig.retake = true
                closeScreen()
            }
            .setNegativeButton("Nope") { dlg, _ -> dlg.dismiss() }

        dialogBuilder.create().show()
    }

    // In TryPaperKarma, this method, onAddAddressClicked and onSubmitClicked all store the scan
    // and image path in AppConfig and open the address screen. In Normal, this opens the address
    // filter, whose result carries a chosen address.
    private fun onSelectAddressClicked() {
        when (AppConfig.state) {
            AppConfig.AppState.TryPaperKarma -> {
                AppConfig.horusStateFromTry = horusState
                AppConfig.takenImageFromTry = processedImagePath
                navigator.openAddress()
            }

            AppConfig.AppState.Normal -> navigator.openAddressFilter(ACTIVITY_RESULT_SELECT_ADDRESS)
            else -> {}
        }
    }

    // In Normal, the add-address screen's result only triggers a reload of the list, without
    // choosing an address.
    private fun onAddAddressClicked() {
        when (AppConfig.state) {
            AppConfig.AppState.TryPaperKarma -> {
                AppConfig.horusStateFromTry = horusState
                AppConfig.takenImageFromTry = processedImagePath
                navigator.openAddress()
            }

            AppConfig.AppState.Normal -> navigator.openAddressForResult(ACTIVITY_RESULT_SELECT_ADDRESS_OR_ADD)
            else -> {}
        }
    }

    private fun onSubmitClicked() {
        when (AppConfig.state) {
            AppConfig.AppState.TryPaperKarma -> {
                AppConfig.horusStateFromTry = horusState
                AppConfig.takenImageFromTry = processedImagePath
                navigator.openAddress()
            }

            AppConfig.AppState.Normal -> {
                // With no addresses, submit does nothing; updateAddressList also disables the
                // button in that case.
                if (addresses.size > 0) {
                    //check if user can upload unsubscribe request

                    when (UnlockFeatureManager.getSubscriptionState()) {

                        UnlockFeatureManager.SubscriptionState.ActiveSubscription -> {
                            val productId = UnlockFeatureManager.getActiveProductId()

                            // Keeps the text after the last dot of the product id, for example
                            // "a.b.c" gives "c". A null id gives "", which matches none of the
                            // periods and shows the update dialog.
                            val productIdShort = productId?.split(".")?.lastOrNull()
                                    ?: ""

                            when (productIdShort) {
                                Constants.monthPeriod,
                                Constants.yearPeriod,
                                Constants.sixMonthPeriod -> {
                                    // A paid request needs an identified company. Without one, the
                                    // user is asked to search, and the request is not sent.
                                    if (match != null) {
                                        sendRequest()
                                    } else {
                                        AlertDialog.Builder(this)
                                            .setTitle("Before you send your request...")
                                            .setMessage("Please help us identify this mailer so we can process your request. It may be identifiable from the envelope's contents.")
                                            .setPositiveButton("Search") { _, _ ->
                                                openCompanySelection(
                                                    horusState
                                                )
                                            }
                                            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                                            .show()
                                    }
                                }
                                else -> {
                                    AlertDialog.Builder(this)
                                            .setTitle("Important!")
                                            .setMessage("You are using a version of the app that can't handle the current type of subscription that you have. Please, update the app in Play Store.")
                                            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                                            .show()
                                }
                            }
                        }

                        // Lifetime access follows the same match rule, without the product id
                        // check.
                        UnlockFeatureManager.SubscriptionState.Lifetime -> {
                            if (match != null) {
                                sendRequest()
                            } else {
                                AlertDialog.Builder(this)
                                    .setTitle("Before you send your request...")
                                    .setMessage("Please help us identify this mailer so we can process your request. It may be identifiable from the envelope's contents.")
                                    .setPositiveButton("Search") { _, _ ->
                                        openCompanySelection(
                                            horusState
                                        ) }
                                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                                    .show()
                            }
                        }

                        // Free trials send even when match is null. The request then carries null
                        // company fields and takes the direct upload path.
                        UnlockFeatureManager.SubscriptionState.FreeTrialsLeft -> {
                            sendRequest()
                        }

                        // An expired free plan sends nothing and opens the subscription screen.
                        UnlockFeatureManager.SubscriptionState.FreeExpired -> {
                            navigator.openSubscriptions()
                        }

                        else -> {}
                    }

                }
            }

            else -> {}
        }
    }

    // Reached only from the non-empty branch of onSubmitClicked, so addresses has at least one
    // entry here.
    private fun sendRequest() {
        val current = vpAddressConfirmScan.currentItem
        val address = addresses[current]

        val uploadRequest = UnsubscribeUploadRequest(
                match?.id,
                match?.text,
                null,
                address.addressID,
                processedImagePath
        )

        val mailerType = match?.mailerType

        // Routes by mailer type. A null or unknown type uploads directly. "oops" and "dma" open
        // their screens only when the address is not already flagged for them; otherwise they fall
        // through to the final branch and upload. The other named types always open their screen
        // with the prepared request.
        when {
            mailerType == null -> {
                showLoading()
                service.uploadUnsubscribe(uploadRequest)
            }
            mailerType == "oops" && !address.oops -> navigator.openOoops(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromConfirmScan, imageState, imagePath
            )
            mailerType == "keycode" -> navigator.openKeycode(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromConfirmScan, imageState, imagePath
            )
            mailerType == "dma" && !address.dma -> navigator.openMailerDml(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromConfirmScan, imageState, imagePath
            )
            mailerType == "bulk" -> navigator.openMailerBulk(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromConfirmScan
            )
            mailerType == "scam" -> navigator.openMailerScam(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromConfirmScan
            )
            mailerType == "phone" -> {
                // A fallback text is passed when the match has no phone number.
                val number = match?.phone ?: "Number not available"
                navigator.openMailerPhone(
                    uploadRequest,
                    OoopsKeyCodeLogicStates.fromConfirmScan,
                    number
                )
            }
            mailerType == "ballot" -> navigator.openMailerBallot(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromConfirmScan
            )
            else -> {
                // showLoading disables the buttons until onLoaded or onError answers.
                showLoading()
                service.uploadUnsubscribe(uploadRequest)
            }
        }
    }

    // Reloads the list and moves the given address, or the stored default when null, to the front.
    // For example, ids [3,7,9] with address 7 become [7,3,9], and the pager jumps to page 0. If
    // the id is absent, the order and the current page stay as they are.
    private fun updateAddressList(address: PKAddress?) {
        showCompanyName()
        addresses = ArrayList(service.getAddresses())

        val moved = when (address != null) {
            true -> moveAddressToFront(address.addressID)
            false -> moveAddressToFront(PKPrefs.getDefaultAddressId())
        }

        // With no addresses, the pager and indicator are hidden, the add-address button is shown,
        // and submit is disabled and greyed.
        if (addresses.size == 0) {
            btnDontSeeYourAddress.visibility = View.VISIBLE
            vpAddressConfirmScan.visibility = View.GONE
            addressIndicator.visibility = View.GONE
            btnSubmit.isEnabled = false
            btnSubmit.setBackgroundColor(resources.getColor(R.color.grey))
        } else {
            btnDontSeeYourAddress.visibility = View.GONE
            vpAddressConfirmScan.visibility = View.VISIBLE
            addressIndicator.visibility = View.VISIBLE

            btnSubmit.isEnabled = true
            btnSubmit.setBackgroundColor(resources.getColor(R.color.v2_green))

            // The adapter receives the fresh list, because addresses was replaced with a new
            // ArrayList above.
            adapter.clearAddresses()
            adapter.setAddresses(addresses)

            if (addresses.size > 0) {
                addressIndicator.visibility = View.VISIBLE
                addressIndicator.setupWithViewPager(vpAddressConfirmScan)
            } else {
                addressIndicator.visibility = View.INVISIBLE
            }

            adapter.notifyDataSetChanged()

            if (moved) {
                vpAddressConfirmScan.setCurrentItem(0, false)
            }
        }
    }

    // Returns true only when an address with that id was found and moved. A null id, an empty list
    // or no match return false and leave the order unchanged. Only the first matching entry moves.
    private fun moveAddressToFront(addressId: Int?): Boolean {
        if (addressId != null) {
            if (!addresses.isEmpty()) {
                val addr = addresses.firstOrNull { it.addressID == addressId }
                if (addr != null) {
                    addresses.remove(addr)
                    addresses.add(0, addr)
                    return true
                }
            }
        }
        return false
    }

    // Falls back to the not-found string in red whenever match or its text is null.
    private fun showCompanyName() {
        val companyName = match?.text

        if (companyName != null) {
            tvMatchingText.text = companyName
            tvMatchingText.setTextColor(resources.getColor(R.color.default_text_color))
        } else {
            tvMatchingText.text = getString(R.string.unable_to_find_company_2)
            tvMatchingText.setTextColor(resources.getColor(R.color.v2_red))
        }
    }

    private fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            laLoading.visibility = View.VISIBLE
        } else {
            laLoading.visibility = View.GONE
        }
    }

    // onError undoes this. onLoaded leaves the buttons disabled and the loading view shown.
    private fun showLoading() {
        setLoadingVisible(true)
        btnSubmit.isEnabled = false
        btnDontSeeYourAddress.isEnabled = false
        btnReload.isEnabled = false
    }

    // A null state is replaced with an empty one, so the selection screen always receives a state.
    // Its result returns under ACTIVITY_RESULT_CHOOSE_FROM_ALL_COMPANIES.
    private fun openCompanySelection(state: HorusState?) {
        navigator.openSelectCompanyManual(
                state ?: HorusState.empty(),
                ACTIVITY_RESULT_CHOOSE_FROM_ALL_COMPANIES
        )
    }

    // Results are handled only on RESULT_OK, except company selection, where any other result
    // still updates chosenCompany.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                ACTIVITY_RESULT_SELECT_ADDRESS_OR_ADD -> updateAddressList(null)

                ACTIVITY_RESULT_SELECT_ADDRESS -> {
                    // A result without the address extra leaves the list unchanged.
                    if (data != null && data.hasExtra(INTENT_EXTRA_SELECTED_ADDRESS)) {
                        val address: PKAddress? = data.getParcelableExtra(INTENT_EXTRA_SELECTED_ADDRESS)
                        updateAddressList(address)
                    }
                }

                ACTIVITY_RESULT_CHOOSE_FROM_ALL_COMPANIES -> {
                    val companyResult = data?.getParcelableExtra<CompanySelectionResult?>(EXTRA_SELECTION_COMPANY_RESULT_EXTRAS)
                    if (companyResult != null) {
                        // Sets the new match and name. In TryPaperKarma, the choice is also stored
                        // in AppConfig so that onCreate reuses it if this screen opens again.
                        match = companyResult.match
                        chosenCompany = companyResult.chooseCompany
                        showCompanyName()

                        //Register result of try PK flow
                        when (AppConfig.state) {
                            AppConfig.AppState.TryPaperKarma -> {
                                AppConfig.finalChosenMatchTry = companyResult.match
                            }

                            AppConfig.AppState.Normal -> {
                            }
                            else -> {}
                        }
                    }
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_CHOOSE_FROM_ALL_COMPANIES) {
            val companyResult = data?.getParcelableExtra<CompanySelectionResult?>(EXTRA_SELECTION_COMPANY_RESULT_EXTRAS)
            chosenCompany = companyResult?.chooseCompany ?: ChooseCompany.NOT_SET
        }
    }

    // Called by the service after a successful upload. An empty mailer name is passed when no
    // company was matched.
    override fun onLoaded() {
        val mailer = match?.text ?: ""//match could be null here

        navigator.openRequestSent(mailer, processedImagePath, imagePath, imageState)
        setLoadingVisible(true)

        tracking.trackSendSucceeded()
        tracking.trackSucceeded()
    }

    override fun onDataReceived(data: Any?) {}

    // Auth errors only show the auth dialog and leave the loading view and disabled buttons as
    // they are. Other errors undo showLoading and report the failure.
    override fun onError(error: PKError) {
        if (AuthHelper.isAuthError(error)) {
            AuthHelper.showAuthErrorDialog(this, error)
        } else {
            setLoadingVisible(false)
            btnSubmit.isEnabled = true
            btnDontSeeYourAddress.isEnabled = true
            btnReload.isEnabled = true

            tracking.trackSendFailed()

            AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_ooops)
                .setMessage("There was an error sending your request.")
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    companion object {

        /**
         * The same keys serve both the intent extras and the saved instance state.
         */
        private const val INTENT_EXTRA_HORUS_STATE = "HORUS_STATE"
        private const val INTENT_EXTRA_PROCESSED_IMAGE_PATH = "PROCESSED_IMAGE_PATH"
        private const val INTENT_EXTRA_IMAGE_PATH = "IMAGE_PATH"
        private const val INTENT_EXTRA_IMAGE_STATE = "IMAGE_STATE"
        private const val INTENT_EXTRA_SELECTED_ADDRESS = "SELECTED_ADDRESS"
        private const val EXTRA_SELECTION_COMPANY_RESULT_EXTRAS = "selection_company_result_extras"

        /**
         * These codes tell the three kinds of result apart in onActivityResult.
         */
        private const val ACTIVITY_RESULT_CHOOSE_FROM_ALL_COMPANIES = 214
        private const val ACTIVITY_RESULT_SELECT_ADDRESS_OR_ADD = 216
        private const val ACTIVITY_RESULT_SELECT_ADDRESS = 217

        /**
         * Optional values are added only when non-null, which matches the hasExtra checks in
         * onCreate.
         */
        fun createIntent(context: Context, horusState: HorusState, processedImagePath: String, imagePath: String?, imageState: HomeActivity.ImageActionState?): Intent {
            val intent = Intent(context, ConfirmScanActivity::class.java)
            intent.putExtra(INTENT_EXTRA_HORUS_STATE, horusState)
            intent.putExtra(INTENT_EXTRA_PROCESSED_IMAGE_PATH, processedImagePath)
            if (imagePath != null) {
                intent.putExtra(INTENT_EXTRA_IMAGE_PATH, imagePath)
            }
            if (imageState != null) {
                intent.putExtra(INTENT_EXTRA_IMAGE_STATE, imageState)
            }

            return intent
        }

    }

}
