/*
 * Shows the home list of PKUnsubscribeWrapper items and lets the user search, sort, archive or
 * delete them, and start a mail scan from the camera or the gallery. HomeService polls for data
 * and reports back through the PresentationDataDelegate callbacks: onLoaded rebuilds the adapter
 * from the service, and onError shows an auth error dialog. The unsubscribes field keeps the full
 * list, while the adapter may show only a search-filtered part of it. The delegate is attached in
 * onResume and detached in onPause. Subscription status fetches are held in disposables and
 * cleared on pause. Camera and gallery results both end in navigator.openHorus, which gets a
 * processed image path and the source path.
 */
package com.quarivel.paperkarma.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import apptentive.com.android.feedback.Apptentive
import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.home.adapter.PKUnsubscribeWrapperAdapter
import com.quarivel.paperkarma.home.tracking.HomeTracking
import com.quarivel.paperkarma.horus.HorusUploadTestActivity
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.model.response.SubscriptionStatusResponse
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.service.home.HomeService
import com.quarivel.paperkarma.service.subscriptions.SubscriptionService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.image.ImageUtils
import com.quarivel.paperkarma.util.io.FileUtils
import com.quarivel.paperkarma.util.permission.PermissionUtils
import com.quarivel.paperkarma.util.presentation.BaseActivity
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.presentation.UIUtils
import com.quarivel.paperkarma.util.setCloseIcon
import com.quarivel.paperkarma.util.setSearchMaxLength
import com.quarivel.paperkarma.util.subscriptions.BillingManager
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import com.quarivel.paperkarma.util.view.SortingInterface
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity: BaseActivity(), PresentationDataDelegate,
                     SwipeRefreshLayout.OnRefreshListener,
                     HomeRecyclerCallback, SortingInterface {

    // Passed to navigator.openHorus to say where the image came from: TAKE_PHOTO for the request
    // code 114 result and CHOOSE_IMAGE for the 116 result.
    enum class ImageActionState { TAKE_PHOTO, CHOOSE_IMAGE }

    companion object {
            /**
             * Makes this activity the root of a fresh task. The extra it sets makes onCreate skip
             * the automatic camera launch, which only happens when the extra is absent or false.
             */
            fun createIntent(context: Context): Intent {
                return Intent(context, HomeActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The key must match the one read in onCreate character for character, or the
                    // flag reads as false there.
                    putExtra("IN_APP_NAVIGAITON", true)
                }
            }
        }

    // These are set during onCreate: navigator directly, dataAdapter in setupViews, and the two
    // services in initServices. Using any of them earlier throws
    // UninitializedPropertyAccessException.
    lateinit var navigator: HomeNavigator
    lateinit var service: HomeService
    lateinit var subscriptionService: SubscriptionService
    lateinit var dataAdapter: PKUnsubscribeWrapperAdapter

    // imagePath and photoUri carry the camera target from launchCamera to onActivityResult, in the
    // saved state when the activity is recreated. They are only set there or from the gallery result.
    private var imagePath: String? = null
    private var photoUri: Uri? = null
    // Used both as the SearchView's input limit and as the cutoff checked in onQueryTextChange.
    val searchLengthLimit = 20

    private val tracking = HomeTracking()

    // This value holds only until initServices loads the stored choice from PKPrefs. After that it
    // is passed to getUnsubscribeWrappers on each reload and replaced by onSortSelected.
    private var sortingOption = UnsubscribeRepository.SortingOptions.NewestUpdate

    // Holds only the observers from pollSubscriptionStatus. onPause calls clear, not dispose, so
    // the same container accepts new fetches after the next resume.
    private val disposables = CompositeDisposable()

    // Runs after setupViews, so the adapter exists before the services do. The first list reload
    // happens later, in onResume or onLoaded.
    private fun initServices() {
        sortingOption = PKPrefs.getUnsubscribeSortingOption()
        service = HomeService()
        subscriptionService = SubscriptionService()
    }

    // GONE rather than INVISIBLE, so the hidden overlay also takes no layout space.
    private fun setLoading(loading: Boolean) {
        if (loading) {
            layoutLoading.visibility = View.VISIBLE
        } else {
            layoutLoading.visibility = View.GONE
        }
    }

    // Creates an empty image file, stores its absolute path and a FileProvider content URI for
    // onActivityResult, then asks a camera app to write the photo through that URI. If
    // createImageFile returns null, the method does nothing and shows the user nothing.
    private fun launchCamera() {
        val fileUtils = FileUtils.getInstance()
        val photoFile = fileUtils.createImageFile()
        if (photoFile != null) {
            // use path but we also need the content:/// style uri to take pictures
            imagePath = photoFile.absolutePath

            tracking.trackScanMailView()

            // The authority string must match the app's declared FileProvider, otherwise
            // getUriForFile throws IllegalArgumentException.
            photoUri = FileProvider.getUriForFile(this@HomeActivity,
                                                     "com.quarivel.paperkarma.provider",
                                                     photoFile)
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The grant flags let the camera app read and write through the content URI without
            // storage permissions of its own.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri)
            // The result comes back to onActivityResult under request code 114, which is checked
            // there together with a non-null photoUri.
            startActivityForResult(cameraIntent, 114)
        }
    }

    // Any overlay fragment is removed first so the dialog is not stacked over it. "Yes" finishes
    // this activity; "Nope" only dismisses the dialog.
    private fun showExitDialog() {
        removeOverlayFragment()
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage("Are you sure you want to exit the app?")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("Nope") { dialog, _ -> dialog.dismiss() }
            .create()
            .show()
    }

    // Hides the FragmentStub container and removes the fragment tagged HomeNavigator.dialogTag, if
    // one is attached. executePendingTransactions applies the removal at once, so a navigator call
    // or a findFragmentByTag lookup that follows already sees it gone. When no such fragment
    // exists, only the container is hidden.
    private fun removeOverlayFragment() {
        FragmentStub.setVisibility(View.GONE)
        val frag = supportFragmentManager.findFragmentByTag(HomeNavigator.dialogTag)
        frag?.let {
            val manager = supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.remove(it).commit()
            manager.executePendingTransactions()
        }
    }

    // Only the first item's mailerName is matched, as a case-insensitive substring. For example,
    // "acme" matches "ACME Catalog". Wrappers with no items or a null name match only the empty query.
    private fun filterUnsubscribes(query: String) {
        // clear the existing data first
        dataAdapter.clearItems()

        // filter full list of unsubscribes from the service to match search query
        val filteredList = ArrayList<PKUnsubscribeWrapper>()
        // Filtering always starts from the full unsubscribes list, not from what the adapter shows
        // now, so both narrowing and widening the query work.
        unsubscribes.forEach {
            val name = it.items.firstOrNull()?.mailerName
            if (name?.contains(query, ignoreCase = true) ?: query.isEmpty()) {
                filteredList.add(it)
            }}

        // update data adapter with matching unsubsribes
        dataAdapter.addItems(filteredList)
        dataAdapter.notifyDataSetChanged()
    }


    // Requires the camera permission plus an image-read permission: READ_MEDIA_IMAGES on API 33
    // (TIRAMISU) and later, READ_EXTERNAL_STORAGE below that. If either is missing, it requests
    // both, and the answer arrives in onRequestPermissionsResult.
    private fun launchCameraIfPermitted() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ((ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(),
                    Manifest.permission.READ_MEDIA_IMAGES
                ) == PackageManager.PERMISSION_GRANTED)) {
                launchCamera()
            } else {
                requestCameraPermissions()
            }
        } else {
            if ((ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(),
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    launchCamera()
            } else {
                requestCameraPermissions()
            }
        }
    }

    // The overlay stays up until the service calls onLoaded or onError, or until onPause hides it.
    private fun refreshWithLoading() {
        setLoading(true)
        service.poll()
    }

    // Fetches the subscription status on the io scheduler and handles it on the main thread. Only
    // onComplete acts, and it reads the plan state from UnlockFeatureManager, not from the emitted
    // response. onError is empty, so a failed fetch shows no dialog.
    private fun pollSubscriptionStatus() {

        class PollSubscriptionStatusObserver: DisposableObserver<SubscriptionStatusResponse>() {

            override fun onNext(data: SubscriptionStatusResponse) {}

            override fun onError(error: Throwable) {
            }

            override fun onComplete() {
                // warn users who have both a lifetime plan and an auto-renewing subscription,
                // at most three times and once per app launch
                if (UnlockFeatureManager.isSubscriptionActive() && UnlockFeatureManager.isLifetime()) {
                    // The flag is read from AppConfig rather than from activity fields. Recreating
                    // this activity therefore does not reset it.
                    if (AppConfig.notShownThisAppLaunch) {
                        val alreadyShownCount = PKPrefs.getDoubleSubscriptionDialogShownCount()
                        // The stored count says how often the warning was shown. With values 0, 1
                        // and 2 it shows, and from 3 on it never shows again.
                        if (alreadyShownCount < 3) {
                            // update session and shown preference values:
                            AppConfig.notShownThisAppLaunch = false
                            tracking.trackTwoActiveProductsDialogShown()
                            // The count and the session flag are updated before the dialog
                            // appears, so dismissing it with Cancel still uses up one of the three
                            // showings.
                            PKPrefs.incrementDoubleSubscriptionDialogShownCount(alreadyShownCount)

                            AlertDialog.Builder(this@HomeActivity, R.style.AlertDialogTheme)
                                .setTitle("Important")
                                .setMessage("You have lifetime plan and an auto-renewing subscription active at the same time. " +
                                "Please contact support to get instructions on how to cancel the auto-renewing subscription since you have also bought the lifetime plan.")
                                .setPositiveButton("Contact Support") { _, _ ->
                                    Apptentive.canShowMessageCenter { canShow ->
                                        if (canShow) {
                                            // canShowMessageCenter answers through a callback. The
                                            // message center opens only when it reports true, and
                                            // only then is the contact-support event tracked.
                                            tracking.trackContactSupportViewTwoActiveProducts()
                                            Apptentive.showMessageCenter()

                                        } else {
                                            // Reached when the support library reports that its
                                            // message center can't be shown. The Snackbar is
                                            // anchored to the add button's view.
                                            Snackbar.make(fab_add_new,
                                                "Support can't be reached at the moment. " +
                                                    "Please, try later.",
                                                Snackbar.LENGTH_LONG).show()
                                        }
                                    }
                                }
                                .setNegativeButton("Cancel", null)
                                .create().show()
                        }
                    }
                }
            }
        }

        // The disposable goes into disposables so that onPause can cancel a fetch that is still
        // running.
        val disposable = subscriptionService.fetchStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(PollSubscriptionStatusObserver())

        disposables.add(disposable)
    }

    // The full, unfiltered list from the service. Reloads replace it with a new list rather than
    // mutate it. The adapter built in setupViews is handed the empty initial list, and from then
    // on its contents are managed through clearItems and addItems.
    private var unsubscribes = ArrayList<PKUnsubscribeWrapper>()
    private fun reloadUnsubscribes() {

        // ArrayList(...) copies the service result, so filtering and restoring work on this
        // activity's own list.
        unsubscribes = ArrayList(service.getUnsubscribeWrappers(false, sortingOption))

        dataAdapter.clearItems()
        // The archived count comes from a separate service call on every reload, so it reflects
        // archive actions once the next reload runs.
        dataAdapter.setArchivedCount(service.getArchivedUnsubscribes().size)
        dataAdapter.addItems(unsubscribes)
        dataAdapter.notifyDataSetChanged()
    }

    // Builds the adapter on the current unsubscribes list, with this activity as its
    // HomeRecyclerCallback. It wires pull-to-refresh to onRefresh and sets up the add button.
    private fun setupViews() {
        supportActionBar?.setTitle(getString(R.string.home__title))


        dataAdapter = PKUnsubscribeWrapperAdapter(this, unsubscribes, this)
        recycler.setLayoutManager(LinearLayoutManager(recycler.context))
        recycler.setAdapter(dataAdapter)

        swipeToRefresh.setRecyclerView(recycler)
        swipeToRefresh.setOnRefreshListener(this)
        swipeToRefresh.setColorSchemeColors(resources.getColor(R.color.v2_green),
                resources.getColor(android.R.color.white),
                resources.getColor(android.R.color.holo_green_light ))


        // With gallery support on and both permissions held, the user chooses between camera and
        // gallery. If a permission is missing, it is requested, and the same choice is offered
        // from onRequestPermissionsResult. With gallery support off, the tap goes straight to the
        // camera path, which checks permissions itself.
        fab_add_new.setOnClickListener {

            if (PKPrefs.isGallerySupportEnabled()) {
                // when clicking the button if user already under went onboarding:
                // show dialog with options to take photo or select from gallery
                if ((ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(PaperKarmaApplication.getAppContext(),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)) {
                        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setMessage("Take a photo or choose from gallery?")
                            .setPositiveButton("Photo") { _, _ -> launchCameraIfPermitted() }
                            .setNegativeButton("Gallery") { _, _ ->  pickImageFromGallery() }
                            .create()
                            .show()
                    } else {
                        requestCameraPermissions()
                    }
            } else {
                // when clicking the button with no completed onboarding
                launchCameraIfPermitted()
            }
        }
    }

    // Called from onCreateOptionsMenu. While the search view is expanded, the header and the other
    // menu items are hidden. On collapse, the adapter is reset to the full unsubscribes list,
    // dropping any filter.
    private fun setupSearchMenu(menu: Menu) {
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.hint_search)
        searchView.setSearchMaxLength(searchLengthLimit)
        searchView.setCloseIcon(R.drawable.ic_close)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // this callback gets triggered for every change of the query text
            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query shows the whole list again. Queries longer than
                // searchLengthLimit are ignored.
                if(newText.length <= searchLengthLimit) {
                    filterUnsubscribes(newText)
                }

                return true
            }
            // Returning false lets the SearchView run its default submit handling. Filtering has
            // already happened on each text change.
            override fun onQueryTextSubmit(query: String): Boolean {  return false }
        })
        searchMenuItem.setOnActionExpandListener(object: MenuItem.OnActionExpandListener{
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {

                layoutHeader.visibility = View.GONE

                // Hide all menu items
                UIUtils.setMenuItemsVisible(menu, searchMenuItem, false)
                // Returning true lets the expansion go ahead; the collapse listener below returns
                // true for the same reason.
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                layoutHeader.visibility = View.VISIBLE

                // reload all full data from service
                dataAdapter.clearItems()
                dataAdapter.addItems(unsubscribes)
                dataAdapter.notifyDataSetChanged()

                // Show all menu items
                UIUtils.setMenuItemsVisible(menu, searchMenuItem, true)
                return true
            }
        })
    }

    fun pickImageFromGallery() {
        imagePath = null
        photoUri = null
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Assigning flags replaces any flags already on the intent instead of adding to them.
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        intent.setType("image/*")
        tracking.trackScanMailViewWithGetContentProps()
        startActivityForResult(intent, 116)
    }

    //region implements SortingInterface methods
    override fun onSortSelected(selectedSortingOption: UnsubscribeRepository.SortingOptions) {

        // stub out dialog fragment
        removeOverlayFragment()

        // update shared preferences with the sorting value seected
        PKPrefs.setUnsubscribeSortingOption(selectedSortingOption)
        // The field must be updated before reloadUnsubscribes, which passes it to the service.
        sortingOption = selectedSortingOption

        // The reload replaces the adapter contents with the full list in the new order, so any
        // active search filter is dropped.
        reloadUnsubscribes()
    }
    //endregion

    //region implements HomeRecyclerCallback methods
    override fun onRequestClick(wrapper: PKUnsubscribeWrapper) {
        // Any overlay fragment is closed before the navigator opens the details.
        removeOverlayFragment()
        navigator.openRequestDetails(wrapper)
    }

    // The first item's state picks the prompt: "success" gives the archive prompt, and anything
    // else gives the delete prompt, including no items or a null state. Both confirmations call
    // the same service.unsubscribe on the first item and differ only in wording and tracking
    // event. This method does not reload the list itself.
    override fun onRequestDelete(wrapper: PKUnsubscribeWrapper) {
        // show confirm archive dialog
        if (wrapper.items.firstOrNull()?.state == "success") {
            val dialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage("Do you want to archive this request?")
                .setPositiveButton("Archive") { _, _ ->
                    Log.d("HomeActivity", "archive unsub")
                    // The isEmpty check keeps the !! on firstOrNull from throwing. With no items,
                    // only the tracking call runs; the delete branch below works the same way.
                    if (!wrapper.items.isEmpty())
                        service.unsubscribe(wrapper.items.firstOrNull()!!)

                    // track the archive action
                    tracking.trackArchiveAction()

                }
                .setNegativeButton("Nope") {_, _ -> Log.d("HomeActivity", "not archiving unsub") }
            dialog.create().show()
        }

        // show confirm delete dialog
        else {
            val dialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage("Do you want to delete this request?")
                .setPositiveButton("Delete") { _, _ ->
                    Log.d("HomeActivity", "delete unsub")
                    if (!wrapper.items.isEmpty())
                        service.unsubscribe(wrapper.items.firstOrNull()!!)

                    // track the delete action
                    tracking.trackDeleteAction()

                }
                .setNegativeButton("Nope") {_, _ -> Log.d("HomeActivity", "not deleting unsub") }
            dialog.create().show()
        }
    }
    //endregion

    //region implements SwipeRefershLayout.onRefreshListener
    override fun onRefresh() {
        // A swipe refresh polls without the full-screen overlay. The spinner is cleared by
        // onLoaded or onError.
        service.poll()
    }
    //endregion

    //region implements PresentationDataDelegate methods
    override fun onDataReceived(data: Any?) {}
    // The container is shown before the navigator is asked for the sorting view.
    // removeOverlayFragment hides it again.
    override fun onHeaderAction() {
        FragmentStub.setVisibility(View.VISIBLE)
        navigator.showUnsubscribeSorting()
    }

    // Delegate callback that ends a poll. It clears both the overlay and the swipe spinner,
    // because the poll may have started from refreshWithLoading or from a swipe. It then rebuilds
    // the list, which also drops any search filter.
    override fun onLoaded() {
        setLoading(false)
        swipeToRefresh.setRefreshing(false) // just in case
        reloadUnsubscribes()
    }

    override fun onDismissRequested() {
        removeOverlayFragment()
    }

    override fun onArchivedRequestsClick() {
        removeOverlayFragment()
        navigator.openArchivedRequests()
    }

    // Clears both indicators like onLoaded but leaves the current list as it is. The dialog shown
    // depends on AuthHelper and the error passed in.
    override fun onError(error: PKError) {
        setLoading(false)
        swipeToRefresh.setRefreshing(false) // just in case
        AuthHelper.showAuthErrorDialog(this, error)
    }


    //endregion

    //region overrides BaseActivity methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var resultMsgs = LinkedHashMap<String, String>()

        resultMsgs["resultCode"] = "$resultCode expected -1 \n"
        resultMsgs["requestCode"] = "$requestCode expected 116 \n"

        // Any result other than RESULT_OK, including a cancelled camera or picker, is only tracked
        // as a cancel. imagePath and photoUri keep their values.
        if (resultCode == Activity.RESULT_OK) {
            // Camera path. photoUri is non-null only if launchCamera ran in this instance or its
            // value was restored from saved state. The photo itself is read from imagePath, the
            // file behind that URI.
            if (requestCode == 114) {
                Log.d ("HomeActivity", "onactivity result camera")

                // take picture
                if (photoUri != null) {
                    tracking.trackScanMailGotPhoto()
                    Log.d("onActivityResult", "REQUEST_CODE_TAKE_PICTURE $photoUri")

                    // The let block always yields Unit, so the run branch executes only when
                    // imagePath is null. When compressImage returns null, processing ends without
                    // a log line.
                    imagePath?.let {
                        var processedImagePath = ImageUtils.compressImage(it) // rotate if needed
                        if (processedImagePath != null) {
                            // The navigator receives both the processed path and the original file
                            // path.
                            navigator.openHorus(processedImagePath, it, ImageActionState.TAKE_PHOTO)
                        }
                    } ?: // image path is null
                    run {
                        Log.d("HomeActivity", "TAKE PHOTO -- problem getting image after rescaling/rotating")
                    }
                } else {
                    Log.d("HomeActivity", "TAKE PHOTO -- problem getting image that user chose")
                }
            }
            else if (requestCode == 116) {
                // Gallery path: the picker returns a content URI in data.data.
                val imageUri = data?.data
                resultMsgs["uri"] = "$imageUri \n"

                if (imageUri != null) {
                    Log.d("onActivityResult", "REQUEST_CODE_CHOOSE_PICTURE $imageUri")

                    tracking.trackScanMailViewWithImageCaptureProps()

                    val fileUtils = FileUtils.getInstance()
                    // FileUtils.getPath turns the content URI into a file path. The result
                    // overwrites imagePath, so onSaveInstanceState saves it too; if the result is
                    // null, the run branch below logs.
                    imagePath = fileUtils.getPath(PaperKarmaApplication.getAppContext(), imageUri)

                    imagePath?.let {
                        resultMsgs["imagePath"] = "$it \n"

                        var processedImagePath = ImageUtils.compressImage(it) // rotate if needed
                        resultMsgs["processedImagePath"] = "$processedImagePath \n"

                        if (processedImagePath != null) {
                            // imagePath!! holds the same value as it here, because nothing on the
                            // main thread changes imagePath between the let and this call.
                            navigator.openHorus(processedImagePath, imagePath!!,
                                                ImageActionState.CHOOSE_IMAGE)
                        }
                    } ?: // image path is null
                    run {
                        resultMsgs["imagePath"] = "null \n"
                        Log.d("HomeActivity", "GALLERY -- problem getting image after rescaling/rotating")
                    }
                } else {
                    resultMsgs["uri"] = "null \n"
                    Log.d("HomeActivity", "GALLERY -- problem getting image that user chose")
                }
            }
        } else {
            tracking.trackScanMailCancelled()
        }

        var result = ""
        for (key in resultMsgs.keys) {
            result += key
            result += ": "
            result += resultMsgs[key]
            result += " \n"
        }
    }

    override fun onBackPressed() {
        // Back never leaves the screen directly. It always goes through the exit dialog, which
        // also closes any overlay.
        showExitDialog()
    }
    //endregion

    //region overrides BaseActivity methods

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The camera target is restored first, so a camera result delivered to a recreated
        // activity still finds its file path and URI.
        imagePath = savedInstanceState?.getString("IMAGE_PATH")
        photoUri = savedInstanceState?.getParcelable("PHOTO_URI")
        setContentView(R.layout.activity_home)

        navigator = HomeNavigator(this)

        // true when this activity was opened from within the app
        val inAppNavigation: Boolean = intent.getBooleanExtra("IN_APP_NAVIGAITON", false)

        // Both setup steps run before the state branch below, which polls through service and
        // subscriptionService.
        setupViews()
        initServices()

        // divert traffic based on application state
        when(AppConfig.state) {
            // In the Normal state, a stored auth token triggers the list poll and the subscription
            // status check. Screen tracking and the optional automatic camera launch run whether
            // or not a token exists.
            AppConfig.AppState.Normal -> {
                if (APIUtils.hasAuthToken()) {

                    // initialize the billing manager
                    BillingManager.getInstance()

                    // The loading overlay stays until onLoaded or onError hides it.
                    refreshWithLoading() // show the loading screen and poll for unsubscribes

                    pollSubscriptionStatus()
                }

                this.tracking.trackUnsubscribesListScreenView()

                // Skipped when the activity was opened with createIntent, whose extra marks in-app
                // navigation.
                if (PKPrefs.shouldOpenCameraOnStart() && !inAppNavigation) {
                    launchCameraIfPermitted()
                }
            }

            // Any other state leaves only the onResume work to run.
            AppConfig.AppState.TryPaperKarma -> navigator.openConfirmScan()
            else -> {}
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Inflate the menu
        menuInflater.inflate(R.menu.menu_home, menu)

        setupSearchMenu(menu)

        return true
    }

    // Any menu tap closes the overlay first. The up button asks to exit, like Back. Profile and
    // subscriptions open through the navigator, and other items go to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // remove sorting fragment if the user taps any menu items to exit it.
        removeOverlayFragment()

        // Hamburger menu back pressed
        if (item.itemId == android.R.id.home) {
            showExitDialog()
            return true
        }

        if (item.itemId == R.id.action_profile) {
            navigator.openProfile()
            return true
        }

        if (item.itemId == R.id.action_subscriptions) {
            navigator.openSubscriptions()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Writes the camera target under the same keys onCreate reads back. Null values are stored as
    // null and read back as null.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("IMAGE_PATH", imagePath)
        outState.putParcelable("PHOTO_URI", photoUri)
    }

    // Reverses onResume: the delegate set there is detached, the overlay is hidden, and pending
    // status fetches are disposed. onResume attaches the delegate again and resets
    // subscriptionService.
    override fun onPause() {
        service.detachDelegate()
        subscriptionService.dispose()
        setLoading(false)
        disposables.clear() // drop pending subscription status calls

        super.onPause()
    }

    // Only answers to the request code used by requestCameraPermissions are handled. An empty
    // permissions array, which Android delivers when the request is interrupted, is ignored.
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode != HorusUploadTestActivity.getPermissionRequestCode()) return
        if (permissions.size == 0) return

        // Index 0 is the camera and index 1 the image-read permission, in the same order
        // requestCameraPermissions asks for them.
        val haveCameraPermissions = (grantResults[0] == PackageManager.PERMISSION_GRANTED)

        val haveStoragePermissions = (grantResults[1] == PackageManager.PERMISSION_GRANTED)

        // With both permissions granted and gallery support on, the same camera-or-gallery choice
        // as the add button is shown. Otherwise launchCamera is called directly.
        if (haveCameraPermissions && haveStoragePermissions) {
            // user already has permission to take a photograph
            if (PKPrefs.isGallerySupportEnabled()) {
                // show dialog with options to take photo or select from gallery

                AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage("Take a photo or choose from gallery?")
                    .setPositiveButton("Photo") { _, _ -> launchCameraIfPermitted() }
                    .setNegativeButton("Gallery") { _, _ -> pickImageFromGallery() }
                    .create()
                    .show()
            } else {
                // user has not completed onboarding, go straight to camera
                launchCamera()
            }
        } else {
            // Names only what was refused. For example, camera granted but storage denied gives
            // the storage message.
            val message = if (haveCameraPermissions == false &&
                              haveStoragePermissions == false) {
                "Camera and storage access permissions missing."
            } else if (!haveCameraPermissions) {
                "Camera access permissions missing."
            } else {
                "Storage access permissions missing."
            }

            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("PaperKarma")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    // Attaches the delegate again, resets the subscription service, and rebuilds the list from
    // service data, which also resets any search filter. Then exactly one follow-up runs: a retake
    // camera launch, a subscription status poll, or the mandatory update check.
    override fun onResume() {
        super.onResume()

        service.setDelegate(this)
        subscriptionService.reset()


        // repopulate view
        reloadUnsubscribes()

        // The flag is cleared before the camera starts, so the onResume that follows the camera's
        // return does not launch it again.
        if (AppConfig.retake) {
            AppConfig.retake = false
            tracking.trackScanMailRetake()

            launchCamera()
        } else {
            if (AppConfig.refreshSubscriptionStatusFromBackendAfterVisitingSubscriptionScreen) {
                // re-poll the subscription status after the subscription screen was visited
                AppConfig.refreshSubscriptionStatusFromBackendAfterVisitingSubscriptionScreen = false
                pollSubscriptionStatus()
            } else {
                // show the mandatory update screen if the stored version is newer than the installed one
                val mandatoryVersion = PKPrefs.getMinAppSupportedVersion()
                if (mandatoryVersion != null) {
                    val mandatory = mandatoryVersion.split(".")
                    val installed = Helper.getVersionName().split(".")
                    // Example: mandatory "2.10" against installed "2.9" compares 2 with 2, then 10
                    // with 9, giving 1, so the update screen opens. "2.0" against "2" gives only
                    // zeros, so 0. A part that is not a number also counts as 0.
                    val versionComparison = (0 until maxOf(mandatory.size, installed.size)).map {
                        (mandatory.getOrNull(it)?.toIntOrNull() ?: 0).compareTo(installed.getOrNull(it)?.toIntOrNull() ?: 0)
                    }.firstOrNull { it != 0 } ?: 0
                    // The dot-separated parts compare as numbers, a missing part counting as 0. A
                    // positive result means the stored mandatory version is newer than the installed one.
                    if (versionComparison > 0) {
                        navigator.openMandatoryUpdate()
                    }
                }
            }
        }
    }

    // Asks for the camera permission first, then the image-read permission: READ_MEDIA_IMAGES from
    // API 33, READ_EXTERNAL_STORAGE below. The request code comes from HorusUploadTestActivity,
    // and onRequestPermissionsResult checks that same code to pick up the answer.
    fun requestCameraPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtils.requestPermissions(
                this,
                HorusUploadTestActivity.getPermissionRequestCode(),
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
            )
        } else {
            PermissionUtils.requestPermissions(
                this,
                HorusUploadTestActivity.getPermissionRequestCode(),
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        }
    }

    //endregion
}
