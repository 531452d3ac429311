/*
 * Robolectric tests that drive the scan flow screen by screen. The flow starts with Home or
 * Onboarding (camera or gallery), goes through HorusActivity recognition and ConfirmScanActivity,
 * and ends at the request-sent screen, with the company picker, address choice, subscription gates
 * and mailer-type screens along the way. Each test signs a user in against TestApp.backend. It
 * then starts each next activity from the intent the previous one started, and hands results back
 * with receiveResult. Photos are generated so that the recognition answer they get is known in
 * advance. Reading the shadow's started-activity queue consumes entries, so each read must match
 * the order in which the screens start activities.
 */
package com.quarivel.paperkarma

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quarivel.paperkarma.address.AddressActivity
import com.quarivel.paperkarma.addressfilter.AddressFilterActivity
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.confirmscan.ConfirmScanActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.home.HomeActivity.ImageActionState.TAKE_PHOTO
import com.quarivel.paperkarma.horus.HorusActivity
import com.quarivel.paperkarma.keycode.KeycodeActivity
import com.quarivel.paperkarma.mailer.ballot.MailerBallotActivity
import com.quarivel.paperkarma.mailer.bulk.MailerBulkActivity
import com.quarivel.paperkarma.mailer.dml.MailerDMLActivity
import com.quarivel.paperkarma.mailer.phone.MailerPhoneActivity
import com.quarivel.paperkarma.mailer.scam.MailerScamActivity
import com.quarivel.paperkarma.model.HorusGroup
import com.quarivel.paperkarma.model.Match
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.ui.HorusState
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.ooops.OoopsActivity
import com.quarivel.paperkarma.register.RegisterActivity
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.requestsent.RequestSentActivity
import com.quarivel.paperkarma.selectcompanymanual.SelectCompanyManualActivity
import com.quarivel.paperkarma.settings.SettingsActivity
import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.image.ImageUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {

    /**
     * A getter, so every use asks RuntimeEnvironment for the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Order matters: grantAsked returns the permissions in the order the screen requested them,
     * and the tests compare that list with assertEquals.
     */
    private val cameraAndImages = listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)

    /**
     * Runs before every test; later tests count backend unsubscribes per email, so each test
     * relies on starting from this reset.
     */
    @Before
    fun setUp() = TestApp.reset()

    /** A user with [count] addresses, stored as Home's poll stores them. */
    private fun signIn(email: String, count: Int = 2): List<PKAddress> {
        // Address n gets street "n Main St", postal code "6270n" and name "Place n", so a count of
        // 3 yields Place 1, Place 2 and Place 3; a count of 0 adds none.
        TestApp.signIn(email)
        val added = (1..count).map {
            AddressAPI().createAddress(AddressRequest(null, "$it Main St", null, "Springfield", "IL", "6270$it", "Place $it"))
                .blockingFirst().address
        }
        // Polls after adding, so the locally saved user already lists the new addresses when a
        // screen reads the repository.
        UserRepository().saveUser(UserAPI().getPolls().blockingFirst().user!!)
        return added
    }

    /** A JPEG whose processed copy (what is uploaded) gets the answer [kind]: 0 best, 1 list, 2 none. */
    private fun photo(kind: Long, companyId: Int? = null): ByteArray {
        // Tries up to 5000 solid colours until one gives the wanted answer; probe.jpg in the cache
        // dir is overwritten on each try.
        for (i in 0 until 5000) {
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(i % 256, i / 256 * 40, 90)) }
            val file = File(app.cacheDir, "probe.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The CRC32 is taken over the output of compressImage, not the raw JPEG, because the
            // processed copy is what gets uploaded and answered.
            val hash = CRC32().apply { update(File(ImageUtils.compressImage(file.path)!!).readBytes()) }.value
            // Candidate index is (hash / 3) mod the company count. For example, hash 1000 with 10
            // companies gives 1000 % 3 = 1 (a list answer) and 333 % 10 = 3, so companies[3] comes
            // first.
            val first = TestApp.backend.companies[((hash / 3) % TestApp.backend.companies.size).toInt()]
            // companyId only narrows the search when it is given; the raw JPEG bytes are returned,
            // and callers process them again.
            if (hash % 3 == kind && (companyId == null || first.id == companyId)) return file.readBytes()
        }
        // Reached only if none of the 5000 colours meets both the kind and the company condition.
        throw AssertionError("no photo found")
    }

    /** The processed and the original photo, as HomeActivity hands them on. */
    private fun processed(bytes: ByteArray): Pair<String, String> {
        // Always the same file name, so each call replaces the previous original; the pair is
        // processed path first, original path second.
        val original = File(app.getExternalFilesDir("Pictures"), "original.jpg").apply { writeBytes(bytes) }
        return ImageUtils.compressImage(original.path)!! to original.path
    }

    /**
     * Answers as a camera app does: writes the JPEG into the EXTRA_OUTPUT Uri, then the result. Given [recreated], the
     * controller of [activity], the screen is first recreated, as the system may do while the camera is open, and the
     * new one gets the result.
     */
    private fun answerCamera(activity: Activity, bytes: ByteArray?, recreated: ActivityController<out Activity>? = null) {
        // Reading both queues takes the camera request off each, so a later next() or started()
        // sees the screen opened after the result.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivity.action)
        if (bytes != null) {
            // The screen must put an EXTRA_OUTPUT Uri on the capture intent; the bytes are written
            // through the content resolver, as a camera app would.
            val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // (closing the ParcelFileDescriptor needs --add-opens java.base/java.io on JDK 17)
            FileOutputStream(app.contentResolver.openFileDescriptor(uri, "w")!!.fileDescriptor).use { it.write(bytes) }
        }
        // Passing null bytes stands for a cancelled capture: nothing is written and
        // RESULT_CANCELED is returned.
        val result = if (bytes == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // Without a controller the same instance gets the result. With one, recreate() builds a
        // new instance from saved state, and the result is delivered to it with the original
        // request code, so that instance must still know about the pending capture.
        if (recreated == null) shadowOf(activity).receiveResult(camera.intent, result, null)
        else shadowOf(recreated.recreate().get()).callOnActivityResult(camera.requestCode, result, null)
    }

    private fun grantAsked(activity: Activity): List<String> {
        // Only the permissions of the latest request are granted.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).nextStartedActivity // the system's permission screen
        // Zeros in the result array are PERMISSION_GRANTED, so the screen sees every requested
        // permission as allowed.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        return asked.requestedPermissions.toList()
    }

    /**
     * Waits until the adapter holds four candidates, the size of a list answer in these tests;
     * later row clicks need the rows bound.
     */
    private fun candidates(horus: HorusActivity) = horus.findViewById<RecyclerView>(R.id.matchesRecyclerView)
        .also { TestApp.waitFor { it.adapter!!.itemCount == 4 } }

    /**
     * Starts Horus with a processed photo of the given kind and TAKE_PHOTO, as Home does after a
     * capture.
     */
    private fun horus(kind: Long) = processed(photo(kind)).let { (path, original) ->
        start(HorusActivity::class.java, HorusActivity.createIntent(app, path, original, TAKE_PHOTO))
    }

    private fun fill(activity: Activity, values: Map<Int, String>) =
        values.forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }

    /**
     * Consumes the next started intent and gives its class name, or null when nothing was started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * setup() runs the activity through create, start and resume, so views and their listeners
     * exist before any click.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Consumes the next started intent and checks its target, then starts that class with the very
     * same intent so its extras carry over.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return start(type, intent)
    }

    private fun path(activity: Activity) = activity.intent.getStringExtra("PROCESSED_IMAGE_PATH")

    /**
     * Done once the loading overlay is gone, which is when Home's data has arrived.
     */
    private fun loaded(home: Activity) = TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility == View.GONE }

    /**
     * Runs everything posted to the main looper; dialogs, snackbars and posted clicks only take
     * effect after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Peeks rather than consumes, so next() can still read the intent it waits for.
     */
    private fun waitForNext(activity: Activity) = TestApp.waitFor { shadowOf(activity).peekNextStartedActivity() != null }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun click(row: View, id: Int) = row.findViewById<View>(id).performClick()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Idles after the click so the dialog's dismissal and anything the button posts have run
     * before the test checks.
     */
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick().also { idle() }

    /**
     * Defaults to the AppCompat alert title; tests that check the message body pass
     * android.R.id.message.
     */
    private fun dialog(id: Int = androidx.appcompat.R.id.alertTitle) = findText(ShadowDialog.getLatestDialog().window!!.decorView, id)

    private fun company(confirm: ConfirmScanActivity) = text(confirm, R.id.tvMatchingText)

    /**
     * Idles first because showing a Snackbar is posted; the text is then found in the activity's
     * window.
     */
    private fun snackbar(activity: Activity) = idle().let { findText(activity.window.decorView, com.google.android.material.R.id.snackbar_text) }

    /**
     * Builds a Match from the backend company with confidence 9f, as a recognition answer would
     * carry it.
     */
    private fun company(id: Int) = TestApp.backend.companies.first { it.id == id }
        .let { Match(it.name, 9f, it.id, it.mailerType, it.phone, it.instructions, it.verified) }

    /** Confirm as Horus opens it for a best match [match] among [candidates]. */
    private fun confirm(match: Match?, candidates: List<Match> = listOfNotNull(match)): ConfirmScanActivity {
        // The photo's content does not matter here, since Confirm is started directly with a ready
        // HorusState; only the two files must exist.
        val (path, original) = processed(photo(2))
        return start(ConfirmScanActivity::class.java, ConfirmScanActivity.createIntent(app,
            HorusState(HorusState.Flow.Best, HorusGroup(6f, "top", match, ArrayList(candidates))), path, original, TAKE_PHOTO))
    }

    private fun rows(view: RecyclerView): List<View> {
        // A RecyclerView has no child rows until measured and laid out; 1000 by 2000 px leaves
        // room for every row in these lists.
        view.measure(0, 0); view.layout(0, 0, 1000, 2000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    /**
     * Depth-first, returning the first TextView with that id, or null when none is found.
     */
    private fun findText(root: View, id: Int): String? = when {
        root.id == id && root is TextView -> root.text.toString()
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), id) }
        else -> null
    }

    @Test
    fun scanFromHomeWithTheCamera() {
        signIn("scan@example.com")
        // The controller is kept so answerCamera can recreate Home before it gets the photo, as
        // the system may do while the camera is open.
        val screen = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app)).setup()
        loaded(screen.get())
        click(screen.get(), R.id.fab_add_new)
        assertEquals(cameraAndImages, grantAsked(screen.get()))
        // A photo whose best match is company 3108; after recreation, screen.get() is the new Home
        // that receives it.
        answerCamera(screen.get(), photo(0, 3108), screen)
        val horus = next(screen.get(), HorusActivity::class.java)
        // Horus opens Confirm only once its recognition call returns, hence the wait.
        waitForNext(horus)
        val confirm = next(horus, ConfirmScanActivity::class.java)
        assertEquals("Harbor Home Furnishings", company(confirm))
    }

    @Test
    fun galleryCancelledCaptureAndCameraOnStart() {
        signIn("gallery@example.com")
        val settings = start(SettingsActivity::class.java)
        // Turns on the gallery choice and the camera-on-start option used below.
        click(settings, R.id.settingsGallerySupportSwitch)
        click(settings, R.id.settingsLifetimeSwitch)
        // Granted up front, so no permission request sits in the queue ahead of the camera or
        // gallery intents.
        shadowOf(app).grantPermissions(*cameraAndImages.toTypedArray())

        // camera on start: on a fresh launch, not in-app; a cancelled capture stays on Home
        val fresh = start(HomeActivity::class.java)
        // A cancelled capture: no screen may follow.
        answerCamera(fresh, null)
        assertNull(shadowOf(fresh).nextStartedActivity)
        // Opened from inside the app via createIntent, so no camera starts.
        val home = start(HomeActivity::class.java, HomeActivity.createIntent(app))
        assertNull(shadowOf(home).nextStartedActivityForResult)

        // gallery support on: photo or gallery; the gallery app answers with a content Uri
        click(home, R.id.fab_add_new)
        assertEquals("Take a photo or choose from gallery?", dialog(android.R.id.message))
        // button2 is the dialog's gallery choice.
        dialogButton(android.R.id.button2)
        val gallery = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)
        val picked = Uri.parse("content://media/external/images/media/42")
        // Gives the content resolver something to read at the picked Uri.
        shadowOf(app.contentResolver).registerInputStream(picked, photo(2).inputStream())
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
        // The next screen is told the image came from the gallery, not the camera.
        assertEquals(HomeActivity.ImageActionState.CHOOSE_IMAGE, shadowOf(home).nextStartedActivity.getSerializableExtra("IMAGE_STATE"))
    }

    @Test
    fun recognitionListNoneSelectManuallyRetakeClose() {
        signIn("horus@example.com")
        // several candidates: the one picked goes on to confirm
        val horus = horus(1)
        // Clicks the second candidate and reads its name from the row's R.id.I view, then expects
        // that name on Confirm.
        val name = findText(rows(candidates(horus))[1].also { it.performClick() }, R.id.I)
        assertEquals(name, company(next(horus, ConfirmScanActivity::class.java)))

        // no match: confirm says so and opens the company picker
        val none = horus(2)
        // Kind 2 gets no match; Horus shows this text, then moves on to Confirm by itself.
        assertEquals(app.getString(R.string.unable_to_find_company), text(none, R.id.noCompanyText))
        waitForNext(none)
        val confirm = next(none, ConfirmScanActivity::class.java)
        assertEquals(app.getString(R.string.unable_to_find_company_2), company(confirm))
        assertEquals(SelectCompanyManualActivity::class.java.name, started(confirm))

        // select manually: confirm opens the picker with the candidates
        val list = horus(1).also { candidates(it) }
        click(list, R.id.selectManualButton)
        val manual = next(list, ConfirmScanActivity::class.java)
        val picker = shadowOf(manual).nextStartedActivityForResult.intent
        // The picker receives all four candidates from the list answer.
        assertEquals(4, picker.getParcelableExtra<HorusState>("horus_state_suggestion_extras")!!.horusResult!!.all.size)

        // retake: the files go, Home opens the camera again; close leaves
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app)).setup()
        // Home is paused while Horus is in front and resumed after the retake, which is when it
        // opens the camera again.
        home.pause()
        val retake = horus(1)
        val files = listOf("PROCESSED_IMAGE_PATH", "IMAGE_PATH").map { retake.intent.getStringExtra(it)!! }
        click(retake, R.id.retakeImage)
        assertEquals("Are you sure you want to retake the image?", dialog(android.R.id.message))
        dialogButton(android.R.id.button1)
        // Retake must both finish Horus and delete the processed and the original file.
        assertTrue(retake.isFinishing && files.none { File(it).exists() })
        home.resume()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home.get()).nextStartedActivity.action)
        val close = horus(1)
        click(close, R.id.closeButton)
        assertTrue(close.isFinishing)
    }

    @Test
    fun changeCompanyByCandidatesOrSearchWithPremiumGate() {
        signIn("change@example.com")
        // Best match 3108, with three other companies as candidates.
        val confirm = confirm(company(3108), listOf(3101, 3104, 3107).map(::company))
        // Opens the picker from Confirm, lets choose act on it, expects the picker to close and
        // hands its result back to Confirm.
        fun pick(choose: (SelectCompanyManualActivity) -> Unit) {
            click(confirm, R.id.btnReload)
            val asked = shadowOf(confirm).nextStartedActivityForResult
            val picker = start(SelectCompanyManualActivity::class.java, asked.intent)
            choose(picker)
            assertTrue(picker.isFinishing)
            shadowOf(confirm).receiveResult(asked.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        // from the candidates
        pick { click(rows(it.findViewById(R.id.defaultMatchesRecyclerView))[2], R.id.company_item_text) }
        assertEquals("Granite County Elections", company(confirm))

        fun search(picker: SelectCompanyManualActivity, query: String): RecyclerView {
            // Builds the options menu by hand, since the test needs the search item and its
            // SearchView.
            val item = MenuBuilder(picker).also { picker.onCreateOptionsMenu(it) }.findItem(R.id.search)
            item.expandActionView().also { idle() }
            (item.actionView as SearchView).setQuery(query, false)
            return picker.findViewById(R.id.recyclerView)
        }
        // by search (GET hit/identify/autocomplete)
        pick { picker ->
            val found = search(picker, "cobalt")
            // "cobalt" matches exactly one company.
            TestApp.waitFor { found.adapter!!.itemCount == 1 }
            click(rows(found)[0], R.id.company_item_text)
        }
        assertEquals("Cobalt Catalog Company", company(confirm))

        // a name not found: saving it as new is a premium feature
        pick { picker ->
            search(picker, "Zebra Mail Co")
            // A search with no hit shows the layout with the save button.
            TestApp.waitFor { picker.findViewById<View>(R.id.noResultLayout).visibility == View.VISIBLE }
            click(picker, R.id.saveButton)
            // Without a plan, saving a new name only shows the premium message, and the picker
            // stays open.
            assertEquals(app.getString(R.string.premium_feature_message), snackbar(picker))
            assertFalse(picker.isFinishing)
            // With the lifetime plan set, saving is allowed.
            PKPrefs.setLifetimeProductId(Constants.lifetimeProductId)
            // a search that fails leaves saving open
            RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
            TestApp.backend.searchDown = true
            try { search(picker, "Zebra Mail Co"); idle() } finally { TestApp.backend.searchDown = false; RxJavaPlugins.setIoSchedulerHandler(null) }
            click(picker, R.id.saveButton)
        }
        // The unknown name is returned to Confirm as the chosen company.
        assertEquals("Zebra Mail Co", company(confirm))
    }

    @Test
    fun confirmShowsPhotoAddressesDefaultFirstPickAnother() {
        val addresses = signIn("confirm@example.com", 3)
        // The second address is made the default; the pager shows it on its first page.
        PKPrefs.setDefaultAddressId(addresses[1].addressID) // the default address, as Profile sets it
        val confirm = confirm(company(3108))
        assertEquals("Harbor Home Furnishings", company(confirm))
        TestApp.waitFor { confirm.findViewById<android.widget.ImageView>(R.id.ivTakenImage).drawable != null }
        val pager = confirm.findViewById<ViewPager>(R.id.vpAddressConfirmScan)
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Place 2", findText(pager, R.id.txt_name))

        // pick another address: the address filter returns it and it comes first
        click(confirm, R.id.btnAddCompanyManual)
        val asked = shadowOf(confirm).nextStartedActivityForResult
        val filter = start(AddressFilterActivity::class.java, asked.intent)
        // Finds the row by its name and display address, then clicks it.
        rows(filter.findViewById(R.id.rv_search_addresses)).first { TestApp.texts(it) == listOf("Place 3", addresses[2].displayAddress()) }
            .performClick()
        shadowOf(confirm).receiveResult(asked.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        // The address picked in the filter becomes the pager's first page.
        assertEquals("Place 3", findText(pager, R.id.txt_name))
    }

    @Test
    fun submitUploadsThenRequestSentAndHome() {
        val addresses = signIn("submit@example.com", 2)
        val confirm = confirm(company(3108))
        // Selects the second address; the upload must carry addresses[1]'s id.
        confirm.findViewById<ViewPager>(R.id.vpAddressConfirmScan).currentItem = 1
        click(confirm, R.id.btnSubmit)
        waitForNext(confirm)
        val sent = next(confirm, RequestSentActivity::class.java)
        assertEquals("Harbor Home Furnishings", text(sent, R.id.company_name_text))
        val request = TestApp.backend.unsubscribesOf("submit@example.com").single()
        assertEquals(listOf(3108, addresses[1].addressID), listOf(request.mailerId, request.addressId))
        // The uploaded photo is byte for byte the processed file passed to Confirm.
        assertTrue(request.photo.contentEquals(File(path(confirm)!!).readBytes()))
        click(sent, R.id.home_button)
        val home = next(sent, HomeActivity::class.java)
        loaded(home)
        // Home's list then shows the new request under the company's name.
        assertEquals("Harbor Home Furnishings", rows(home.findViewById(R.id.recycler)).firstNotNullOf { findText(it, R.id.mailerNameTV) })
    }

    @Test
    fun subscriptionGateBranches() {
        val address = signIn("gate@example.com", 1)[0]
        // lifetime plan, no company: asked to identify the mailer; Search opens the picker
        PKPrefs.setLifetimeProductId(Constants.lifetimeProductId)
        // No company but a lifetime plan: Submit asks the user to identify the mailer first, and
        // button1 opens the picker.
        val unknown = confirm(null)
        click(unknown, R.id.btnSubmit)
        assertEquals("Before you send your request...", dialog())
        dialogButton(android.R.id.button1)
        assertEquals(SelectCompanyManualActivity::class.java.name, started(unknown))
        // Clears the lifetime plan so the next cases run without it.
        PKPrefs.setLifetimeProductId("")

        // a subscription of a kind this version does not know: update the app
        PKPrefs.setProductId("com.quarivel.paperkarma.autorenew.weekly")
        val confirm = confirm(company(3108))
        click(confirm, R.id.btnSubmit)
        assertEquals("Important!", dialog())

        // no plan and the four free requests used: the subscriptions screen opens, nothing is sent
        PKPrefs.setProductId("")
        // Four submissions straight through the API, to company 3110, use up the free requests.
        repeat(4) {
            UnsubscribeAPI().submitUnsubscribe(UnsubscribeUploadRequest(3110, null, null, address.addressID,
                path(confirm))).blockingFirst()
        }
        // Polls again so the locally saved user reflects the four requests.
        UserRepository().saveUser(UserAPI().getPolls().blockingFirst().user!!)
        val expired = confirm(company(3108))
        click(expired, R.id.btnSubmit)
        assertEquals(SubscriptionsActivity::class.java.name, started(expired))
        // Still four: the gated Submit sent nothing.
        assertEquals(4, TestApp.backend.unsubscribesOf("gate@example.com").size)
    }

    @Test
    fun routingByMailerTypeAndRecreation() {
        signIn("route@example.com", 1)
        // Submits for the company, peeks the started intent so started() can still consume it,
        // then builds that screen and recreates it. The checks run on the recreated instance.
        fun route(companyId: Int, screen: Class<out Activity>): Activity {
            val confirm = confirm(company(companyId))
            click(confirm, R.id.btnSubmit)
            val intent = shadowOf(confirm).peekNextStartedActivity()
            assertEquals(screen.name, started(confirm))
            return Robolectric.buildActivity(screen, intent).setup().recreate().get()
        }
        val home = HomeActivity::class.java.name
        route(3101, OoopsActivity::class.java)
        route(3102, KeycodeActivity::class.java)

        route(3104, MailerBulkActivity::class.java).let {
            assertEquals("Dunmore Coupons Weekly", text(it, R.id.mailerNameText))
            click(it, R.id.homeButton)
            assertEquals(home, started(it))
        }
        for ((id, screen) in listOf(3105 to MailerScamActivity::class.java, 3107 to MailerBallotActivity::class.java)) {
            route(id, screen).let {
                assertEquals(company(id).text, text(it, R.id.mailerNameText))
                click(it, R.id.supportButton)
                // The support call fails in these tests, and the screen shows this snackbar.
                assertEquals("Support can't be reached at the moment. Please, try later.", snackbar(it))
                click(it, R.id.homeButton)
                assertEquals(home, started(it))
            }
        }
        route(3106, MailerPhoneActivity::class.java).let {
            assertEquals("Fairview Cable & Internet", text(it, R.id.mailerName))
            assertEquals("Call now: (555) 010-0142", text(it, R.id.callNowButton))
            click(it, R.id.callNowButton)
            // Calling isn't available here, so a dialog appears instead of a dialer.
            assertEquals("Feature unavailable", dialog())
        }
        // DML: skip goes Home; submit anyway uploads, then the request-sent screen
        route(3103, MailerDMLActivity::class.java).let {
            // R.id.y leaves for Home without sending, then R.id.b2 sends anyway.
            click(it, R.id.y)
            assertEquals(home, started(it))
            click(it, R.id.b2)
            waitForNext(it)
            val sent = next(it, RequestSentActivity::class.java)
            assertEquals("Cobalt Catalog Company", text(sent, R.id.company_name_text))
            click(sent, R.id.home_button) // the photo taken goes once the request is sent
            // After the request is sent, the home button deletes the original photo.
            assertFalse(File(sent.intent.getStringExtra("IMAGE_PATH")!!).exists())
        }
        // Of every route, only the DML screen's submit reached the backend.
        assertEquals(listOf(3103), TestApp.backend.unsubscribesOf("route@example.com").map { it.mailerId })
    }

    @Test
    fun addAddressWhenNoneIsListed() {
        signIn("add@example.com", 0)
        val confirm = confirm(company(3108))
        // With no address, Submit stays disabled until one is added.
        assertFalse(confirm.findViewById<View>(R.id.btnSubmit).isEnabled)
        click(confirm, R.id.btnDontSeeYourAddress)
        val asked = shadowOf(confirm).nextStartedActivityForResult
        val form = start(AddressActivity::class.java, asked.intent)
        fill(form, mapOf(R.id.name to "Cabin", R.id.street to "9 Lake Rd", R.id.city to "Tahoe", R.id.state to "CA", R.id.postalCode to "96150"))
        // Saving posts the address, and the form finishes when the call returns, hence the wait
        // below.
        shadowOf(form).clickMenuItem(R.id.save)
        TestApp.waitFor { form.isFinishing }
        shadowOf(confirm).receiveResult(asked.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        // The pager must be laid out before its page views, and so the name, exist.
        val pager = confirm.findViewById<ViewPager>(R.id.vpAddressConfirmScan).apply { measure(0, 0); layout(0, 0, 1000, 400) }
        assertEquals("Cabin", findText(pager, R.id.txt_name))
        assertTrue(confirm.findViewById<View>(R.id.btnSubmit).isEnabled)
    }

    @Test
    fun tryItFromOnboardingThroughSignUpToConfirm() {
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        // Jumps to the last onboarding page, where the try-it button is; idle lets the page change
        // settle.
        screen.get().findViewById<ViewPager>(R.id.viewPager).currentItem = OnboardingActivity.getLastPageIndex()
        idle()
        click(screen.get(), R.id.tryItButton)
        assertEquals(cameraAndImages, grantAsked(screen.get()))
        // Onboarding is recreated before the camera answers, just as Home is in the first test.
        answerCamera(screen.get(), photo(0, 3108), screen)
        val horus = next(screen.get(), HorusActivity::class.java)
        waitForNext(horus)
        val confirm = next(horus, ConfirmScanActivity::class.java)

        // in the try state Submit asks for an address, then sign-up
        click(confirm, R.id.btnSubmit)
        val form = next(confirm, AddressActivity::class.java)
        fill(form, mapOf(R.id.name to "Home", R.id.street to "12 Elm St", R.id.city to "Salem", R.id.state to "OR", R.id.postalCode to "97301"))
        // This menu action goes on to sign-up instead of saving alone.
        shadowOf(form).clickMenuItem(R.id.updateAndRegister)
        val register = next(form, RegisterActivity::class.java)
        fill(register, mapOf(R.id.edit_fullname to "Tryer", R.id.edit_email to "try@example.com", R.id.edit_password to "pw-1",
            R.id.edit_repeat_password to "pw-1"))
        click(register, R.id.button_submit)
        waitForNext(register)

        // Home reopens confirm with the same photo and company; signed in, Submit sends
        val home = next(register, HomeActivity::class.java)
        // After sign-up, Home at once reopens Confirm with the photo and company kept from the
        // try.
        val again = next(home, ConfirmScanActivity::class.java)
        // Same processed path and the same TAKE_PHOTO state as before sign-up.
        assertEquals(listOf(path(confirm), TAKE_PHOTO), listOf(path(again), again.intent.getSerializableExtra("IMAGE_STATE")))
        assertEquals("Harbor Home Furnishings", company(again))
        click(again, R.id.btnSubmit)
        waitForNext(again)
        next(again, RequestSentActivity::class.java)
        // Now signed in, the request is stored under the new user's email.
        assertEquals(listOf(3108), TestApp.backend.unsubscribesOf("try@example.com").map { it.mailerId })
    }
}
