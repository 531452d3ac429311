/*
 * Drives the profile area of the app end to end under Robolectric. Each test signs in through
 * TestApp, opens real activities from the intents that earlier screens started, taps views, and
 * then checks the next intent, the shown texts, stored preferences and what TestApp.backend holds.
 * The helpers build each activity with setup() and drain the main looper, so work posted during
 * creation has run before any assertion. Steps that finish later are polled with TestApp.waitFor.
 * KnownPlaceGeocoder answers geocoder lookups for one location, so the find-my-address flow runs
 * without a device service, and setUp calls TestApp.reset before every test.
 */
package com.quarivel.paperkarma

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apptentive.com.android.feedback.Apptentive
import com.quarivel.paperkarma.address.AddressActivity
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.backend.BackendStandIn
import com.quarivel.paperkarma.findmyaddress.FindAddressService
import com.quarivel.paperkarma.findmyaddress.FindMyAddressActivity
import com.quarivel.paperkarma.followus.FollowUsActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.LoginRequest
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.pkwebview.PKWebViewActivity
import com.quarivel.paperkarma.profile.ProfileActivity
import com.quarivel.paperkarma.profileV2.ProfileV2Activity
import com.quarivel.paperkarma.profileaddresses.ProfileAddressesActivity
import com.quarivel.paperkarma.profiledetails.ProfileDetailsActivity
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.settings.SettingsActivity
import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.support.SupportActivity
import com.quarivel.paperkarma.util.PKPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import java.util.Locale

/** Android's Geocoder with one known place: the lookup the device's geocoding service would answer. */
@Implements(Geocoder::class)
class KnownPlaceGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        if (Math.abs(latitude - 45.5231) < 0.001 && Math.abs(longitude + 122.6765) < 0.001) listOf(Address(Locale.US).apply {
            // The find-my-address test expects these parts joined into the found-address text and
            // then split into the form's street, city, state and postal-code fields.
            subThoroughfare = "1120"; thoroughfare = "SW 5th Ave"; locality = "Portland"; adminArea = "OR"; postalCode = "97204"
        }) else emptyList()
}

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so every test signs in with its own random
     * email.
     */
    private val email = "pat-${java.util.UUID.randomUUID()}@example.com"

    @Before
    fun setUp() = TestApp.reset()

    // ---- helpers ----

    /** Signs in a user who has three addresses on the backend: Work, Home and Cabin. */
    private fun signInWithAddresses(): List<PKAddress> {
        // The three addresses are created through AddressAPI after sign-in, and blockingFirst
        // waits for each reply. Logging in again then returns the user with all three addresses
        // and their backend ids. saveUser stores that user locally, so screens opened later list
        // the addresses.
        TestApp.signIn(email, name = "Pat Lee")
        val api = AddressAPI()
        listOf(AddressRequest(null, "400 Main St", "Suite 5", "Springfield", "IL", "62701", "Work"),
            AddressRequest(null, "12 Oak St", null, "Springfield", "IL", "62704", "Home"),
            AddressRequest(null, "7 Lake Rd", null, "Bend", "OR", "97701", "Cabin")).forEach { api.createAddress(it).blockingFirst() }
        val user = UserAPI().login(LoginRequest(email, "secret-1")).blockingFirst().user
        UserRepository().saveUser(user)
        // The !! fails the test if the login reply carries no address list.
        return user.addresses!!
    }

    /**
     * The class is loaded from the intent's component, so one helper opens whatever screen an
     * earlier tap started. The cast is unchecked, so a wrong T only fails where the caller uses
     * the result. idle() runs any main-thread work that creation queued.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /**
     * Runs every task queued on the main looper, such as posted list updates and dialog shows,
     * before the test continues.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so successive calls walk
     * through the started screens in order.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun nextScreen(activity: Activity) = next(activity).component!!.className

    /**
     * Looks the view up in the whole activity; the View overload below searches one list row,
     * which is how buttons repeated per row are reached.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Also reads EditText fields, since they are TextViews.
     */
    private fun Activity.field(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.texts() = TestApp.texts(window.decorView)

    /** The address name a list row shows (header, default row or address row of either list). */
    private fun name(row: View) = listOf(R.id.defaultAddressName, R.id.defaultAddressNameText, R.id.addressNameText)
        .mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }.firstOrNull { it.isNotEmpty() }

    /**
     * The list id depends on the screen type. measure and layout with a fixed 1080 by 5000 pixel
     * area let the RecyclerView bind a holder for every position, which
     * findViewHolderForAdapterPosition needs. The !! fails if a position was never bound.
     */
    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(if (activity is ProfileActivity) R.id.addressRecyclerView else R.id.addresses_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Casts to AppCompat's AlertDialog, so a platform dialog would throw ClassCastException here.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /**
     * android.R.id.message is the message view inside the dialog's layout.
     */
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    // ---- 1. profile hub ----

    @Test
    fun profileHubFromHomesMenuOpensEachRow() {
        TestApp.signIn(email)
        val home = open<HomeActivity>(Intent(app, HomeActivity::class.java))
        // clickMenuItem passes the item id to the activity's onOptionsItemSelected, which should
        // start the profile hub.
        shadowOf(home).clickMenuItem(R.id.action_profile)
        val hub = open<ProfileV2Activity>(next(home))
        // mapOf keeps insertion order, so about is tapped before faqs, and pages collects their
        // title and URL in that order.
        val rows = mapOf(R.id.addresses_button to ProfileAddressesActivity::class, R.id.account_details_button to ProfileDetailsActivity::class,
            R.id.follow_us_button to FollowUsActivity::class, R.id.settings_button to SettingsActivity::class, R.id.support_button to SupportActivity::class,
            R.id.subscriptions_button to SubscriptionsActivity::class, R.id.about_button to PKWebViewActivity::class, R.id.faqs_button to PKWebViewActivity::class)
        val pages = mutableListOf<String>()
        for ((button, screen) in rows) {
            hub.tap(button)
            val intent = next(hub)
            assertEquals(screen.java.name, intent.component!!.className)
            val shown = open<Activity>(intent)
            // Only web pages are recorded; every other screen only needs the right class.
            if (shown is PKWebViewActivity) pages += shown.title.toString() + " " + shadowOf(shown.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        }
        // Closing a web page destroys its WebView.
        hub.tap(R.id.about_button)
        // Built by hand instead of with open so the controller is kept and the page can be driven
        // through pause, stop and destroy.
        val page = Robolectric.buildActivity(PKWebViewActivity::class.java, next(hub)).setup()
        val webView = page.get().findViewById<WebView>(R.id.webView)
        page.pause().stop().destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(listOf("About us https://www.app-site.example/about?inapp=true", "FAQ https://www.app-site.example/faq?inapp=true"), pages)
    }

    // ---- 2. addresses list ----

    @Test
    fun addressesListShowsDefaultOnTopSortsAndOpensAddAndDetails() {
        // Work, Home and Cabin exist on the backend and locally after this call.
        val addresses = signInWithAddresses()
        PKPrefs.setDefaultAddressId(addresses.first { it.name == "Work" }.addressID)
        val list = open<ProfileAddressesActivity>(ProfileAddressesActivity.createIntent(app))
        // Row 0 is the default address, row 1 holds the add and sort controls, and rows from 2 on
        // are the other addresses.
        val rows = rows(list)
        assertEquals("Work", name(rows[0]))
        // Work has a second street line, so the default row shows it; Home, the default later in
        // this test, has none.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.defaultAddressLine2).visibility)
        // The default stays out of the sorted rows, and the others start A to Z: Cabin, then Home.
        assertEquals(listOf("Cabin", "Home"), rows.drop(2).map { name(it) })
        assertEquals(listOf("Cabin", addresses.first { it.name == "Cabin" }.displayAddress()), TestApp.texts(rows[2]))
        assertEquals(listOf("Add address", "A to Z \u2304"), TestApp.texts(rows[1]))

        // The tap opens a chooser, and idle lets it show; the tick marks the current order.
        rows[1].tap(R.id.sortAddressesButton)
        idle()
        assertTrue(list.texts().contains("Name (A to Z) ✔️"))
        // The chooser's option is found from the activity, and rows are read again afterwards
        // because the adapter rebinds.
        list.tap(R.id.sortZtoAText)
        assertEquals(listOf("Home", "Cabin"), rows(list).drop(2).map { name(it) })

        // The order is stored and shown the next time; Home, the new default, has no second line to show.
        PKPrefs.setDefaultAddressId(addresses.first { it.name == "Home" }.addressID)
        val again = open<ProfileAddressesActivity>(ProfileAddressesActivity.createIntent(app))
        val reopenedRows = rows(again)
        // Row 1 is the control row, so rows 0, 2 and 3 hold the names.
        assertEquals(listOf("Home", "Work", "Cabin"), listOf(reopenedRows[0], reopenedRows[2], reopenedRows[3]).map { name(it) })
        assertEquals(View.GONE, reopenedRows[0].findViewById<View>(R.id.defaultAddressLine2).visibility)
        assertTrue(TestApp.texts(reopenedRows[1]).contains("Z to A \u2304"))

        reopenedRows[1].tap(R.id.addNewAddressButton)
        // "state_extra_key" and "address_extra_key" are the extras AddressActivity reads to pick
        // its mode and address.
        assertEquals(AddressActivity.State.ADD, next(again).getSerializableExtra("state_extra_key"))
        // A click on the whole row, not a button inside it, opens the details for that address.
        reopenedRows[3].performClick()
        val details = next(again)
        assertEquals(AddressActivity.State.DETAILS, details.getSerializableExtra("state_extra_key"))
        assertEquals("Cabin", details.getParcelableExtra<PKAddress>("address_extra_key")!!.name)
    }

    @Test
    fun sortRulesWithoutDefaultTheFirstByNameBecomesDefaultAndDeletedAreHidden() {
        val addresses = signInWithAddresses()
        val user = UserRepository().loadUser()!!
        // Home is marked deleted only in the local copy; the backend still holds it.
        user.addresses!!.first { it.name == "Home" }.deletedAt = Date()
        UserRepository().saveUser(user)
        // With Z to A stored and no default set, the visible addresses sort as Work then Cabin, so
        // Work is expected to become the default and be written to preferences.
        PKPrefs.setAddressSortOrder(AddressRepository.SortingOptions.ZtoA)
        val list = open<ProfileAddressesActivity>(ProfileAddressesActivity.createIntent(app))
        val rows = rows(list)
        assertEquals(listOf("Work", "Cabin"), listOf(rows[0], rows[2]).map { name(it) })
        // Three rows are the default, the control row and Cabin; deleted Home is not shown.
        assertEquals(3, rows.size)
        assertEquals(addresses.first { it.name == "Work" }.addressID, PKPrefs.getDefaultAddressId())
    }

    @Test
    fun olderProfileScreenListsAndLinks() {
        val addresses = signInWithAddresses()
        PKPrefs.setDefaultAddressId(addresses.first { it.name == "Home" }.addressID)
        val profile = open<ProfileActivity>(Intent(app, ProfileActivity::class.java))
        // This older screen adds a profile row first: row 0 has name and email, row 1 the default,
        // row 2 the controls, and rows from 3 on the others.
        val rows = rows(profile)
        assertTrue(TestApp.texts(rows[0]).containsAll(listOf("Pat Lee", email)))
        assertEquals(listOf("Home", "Cabin", "Work"), listOf(rows[1], rows[3], rows[4]).map { name(it) })

        // Each link is checked through the intent it starts; none of those screens is opened.
        rows[0].tap(R.id.manageProfileText)
        assertEquals(ProfileDetailsActivity::class.java.name, nextScreen(profile))
        rows[2].tap(R.id.addNewAddressButton)
        assertEquals(AddressActivity.State.ADD, next(profile).getSerializableExtra("state_extra_key"))
        rows[4].performClick()
        assertEquals("Work", next(profile).getParcelableExtra<PKAddress>("address_extra_key")!!.name)
        rows[2].tap(R.id.sortAddressesButton)
        idle()
        profile.tap(R.id.sortZtoAText)
        // After Z to A, Work moves ahead of Cabin while the default Home stays in row 1.
        assertEquals(listOf("Home", "Work", "Cabin"), rows(profile).let { r -> listOf(r[1], r[3], r[4]) }.map { name(it) })
        shadowOf(profile).clickMenuItem(R.id.menuSettings)
        assertEquals(SettingsActivity::class.java.name, nextScreen(profile))
    }

    // ---- 3. address form ----

    @Test
    fun addressFormAddsShowsSetsDefaultEditsAndDeletes() {
        signInWithAddresses()
        val list = open<ProfileAddressesActivity>(ProfileAddressesActivity.createIntent(app))
        rows(list)[1].tap(R.id.addNewAddressButton)
        val addIntent = next(list)
        // addIntent is kept so the form's result can be handed back to the list with receiveResult
        // later.
        val form = open<AddressActivity>(addIntent)
        form.text(R.id.name, "Studio"); form.text(R.id.street, "88 Pine St"); form.text(R.id.street2, "Unit 2")
        form.text(R.id.city, "Seattle"); form.text(R.id.postalCode, "98101")
        form.tap(R.id.state)
        // The state field opens a list dialog. The item whose text is Washington is chosen by
        // search, and the field then shows its code.
        ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(it.listView.adapter.let { a -> (0 until a.count).first { i -> a.getItem(i) == "Washington" } }) }
        assertEquals("WA", form.field(R.id.state))
        shadowOf(form).clickMenuItem(R.id.save)
        // Saving completes off the main thread, so the test polls until the form finishes.
        TestApp.waitFor { form.isFinishing }
        // "SELECTED_ADDRESS" carries the created address, including its backend id, which later
        // checks compare against.
        val studio = shadowOf(form).resultIntent.getParcelableExtra<PKAddress>("SELECTED_ADDRESS")!!
        // last() is the newest address on the backend. Its fields use the backend's keys, which
        // differ from the view ids.
        assertEquals(listOf("88 Pine St", "Unit 2", "Seattle", "WA", "98101"), TestApp.backend.addressesOf(email).last().fields.let {
            listOf(it["address1"], it["address2"], it["city"], it["state"], it["postal_code"]) })
        // receiveResult delivers the form's result to the list's onActivityResult, so the list
        // refreshes with Studio.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(form).resultIntent)

        // Details: shown read-only, set as default.
        rows(list).first { name(it) == "Studio" }.performClick()
        val detailsIntent = next(list)
        val details = open<AddressActivity>(detailsIntent)
        assertEquals("88 Pine St", details.field(R.id.street))
        assertFalse(details.findViewById<EditText>(R.id.street).isEnabled)
        // The default switch writes the preference at once, without any save step.
        details.tap(R.id.defaultSwitch)
        assertEquals(studio.addressID, PKPrefs.getDefaultAddressId())

        // Edit: PUT replaces the address; the default follows the new one. A delete that failed first doesn't count.
        shadowOf(details).clickMenuItem(R.id.edit)
        assertTrue(details.findViewById<EditText>(R.id.street).isEnabled)
        // The backend's private addresses map is reached by reflection. Studio is removed so that
        // the delete tapped next fails and shows an error dialog. Studio is put back after the
        // dialog shows, so only the edit below reaches the backend.
        @Suppress("UNCHECKED_CAST")
        val stored = BackendStandIn::class.java.getDeclaredField("addresses").apply { isAccessible = true }.get(TestApp.backend) as MutableMap<Int, Any>
        val studioOnBackend = stored.remove(studio.addressID)!!
        details.tap(R.id.deleteButton)
        TestApp.waitFor { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        stored[studio.addressID] = studioOnBackend
        // Counting the events first means only events engaged by this update are checked.
        val events = Apptentive.engagedEvents.size
        details.text(R.id.street, "90 Pine St")
        shadowOf(details).clickMenuItem(R.id.update)
        TestApp.waitFor { details.isFinishing }
        val edited = TestApp.backend.addressesOf(email).last()
        assertEquals("90 Pine St", edited.fields["address1"])
        assertTrue(Apptentive.engagedEvents.drop(events).any { it.first == "EditAddress Succeeded" })
        // The edit creates a new address. The old id stays on the backend with deletedAt set, and
        // the new one becomes last.
        assertTrue(TestApp.backend.addressesOf(email).first { it.id == studio.addressID }.deletedAt != null)
        assertEquals(edited.id, PKPrefs.getDefaultAddressId())
        // Even a cancelled result makes the list reload, and the edited address now heads it as
        // default.
        shadowOf(list).receiveResult(detailsIntent, Activity.RESULT_CANCELED, null)
        // drop(1) skips the row's first text before taking the name and street.
        assertEquals(listOf("Studio", "90 Pine St"), TestApp.texts(rows(list)[0]).drop(1).take(2))

        // Delete: DELETE addresses/{id}; the list drops it.
        rows(list).first { name(it) == "Cabin" }.performClick()
        val cabinIntent = next(list)
        val cabin = open<AddressActivity>(cabinIntent)
        shadowOf(cabin).clickMenuItem(R.id.edit)
        cabin.tap(R.id.deleteButton)
        TestApp.waitFor { cabin.isFinishing }
        // Delete sets deletedAt on the backend record instead of removing it.
        assertTrue(TestApp.backend.addressesOf(email).first { it.fields["name"] == "Cabin" }.deletedAt != null)
        shadowOf(list).receiveResult(cabinIntent, Activity.RESULT_CANCELED, null)
        // Rows 0, 2 and 3 skip the control row: default Studio, then Home and Work A to Z.
        assertEquals(listOf("Studio", "Home", "Work"), rows(list).let { listOf(it[0], it[2], it[3]) }.map { name(it) })
    }

    @Test
    fun addressValidationNeedsEveryFieldButStreet2AndAFiveOrNineDigitPostalCode() {
        TestApp.signIn(email)
        val form = open<AddressActivity>(AddressActivity.createAddIntent(app))
        val valid = mapOf(R.id.name to "Home", R.id.street to "12 Oak St", R.id.city to "Springfield", R.id.state to "IL", R.id.postalCode to "62704")
        // Each attempt applies the valid values plus its changes, so exactly one field is wrong. A
        // true result means the form stayed open and rejected the save.
        fun trySave(changes: Map<Int, String>): Boolean {
            (valid + changes).forEach { (id, v) -> form.text(id, v) }
            shadowOf(form).clickMenuItem(R.id.save)
            idle()
            return !form.isFinishing
        }
        // Each required field is emptied in turn; street2 is not in the valid map, so it is never
        // required.
        for (id in valid.keys) assertTrue("empty field $id", trySave(mapOf(id to "")))
        // A four-digit, a six-digit, a partial nine-digit and a non-numeric code must all be
        // rejected.
        for (code in listOf("6270", "627041", "62704-12", "abcde")) assertTrue(code, trySave(mapOf(R.id.postalCode to code)))
        assertTrue(form.texts().contains(form.getString(R.string.address_details_screen_empty_field_warning_message)))
        // None of the rejected attempts created an address on the backend.
        assertTrue(TestApp.backend.addressesOf(email).isEmpty())
        // A hyphenated nine-digit code with an empty second street line is accepted and stored as
        // typed.
        trySave(mapOf(R.id.postalCode to "62704-1234", R.id.street2 to ""))
        TestApp.waitFor { form.isFinishing }
        assertEquals("62704-1234", TestApp.backend.addressesOf(email).single().fields["postal_code"])
    }

    // ---- 4. find my address ----

    @Test
    @Config(shadows = [KnownPlaceGeocoder::class])
    fun findMyAddressAsksForLocationThenFillsTheFormFromTheMap() {
        TestApp.signIn(email)
        val form = open<AddressActivity>(AddressActivity.createAddIntent(app))
        form.text(R.id.name, "Office")
        form.tap(R.id.findMyAddressButton)
        // The tap requests fine location. Robolectric records the request and starts the system
        // permission screen.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(form).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(form).action)
        // Robolectric does not answer permission requests itself, so the grant is set on the app
        // and the result is delivered by hand with the recorded request code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        form.onRequestPermissionsResult(shadowOf(form).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val mapIntent = next(form)
        // Built by hand so the controller can pause and resume the screen before any location fix
        // arrives.
        val screen = Robolectric.buildActivity(FindMyAddressActivity::class.java, mapIntent).setup().also { idle() }
        screen.pause().resume() // left and back before the first fix
        val map = screen.get()
        // With no fix yet, the screen offers no location to use.
        assertFalse(map.findViewById<Button>(R.id.btn_use_location).isEnabled)

        val locationManager = app.getSystemService(LocationManager::class.java)
        // simulateLocation hands the fix to listeners registered with the LocationManager.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5231; longitude = -122.6765 })
        idle()
        // The fix starts FindAddressService, which Robolectric only records. Running it by hand
        // with create and startCommand makes the lookup reach KnownPlaceGeocoder.
        val lookup = shadowOf(map).nextStartedService
        assertEquals(FindAddressService::class.java.name, lookup.component!!.className)
        Robolectric.buildIntentService(FindAddressService::class.java, lookup).create().startCommand(0, 1)
        TestApp.waitFor { map.field(R.id.txt_found_address) == "1120 SW 5th Ave, Portland, OR, 97204" }
        // A second fix after an address was found starts no further lookup.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.6; longitude = -122.7 })
        idle()
        assertNull(shadowOf(map).nextStartedService)

        map.tap(R.id.btn_use_location)
        assertTrue(map.isFinishing)
        // The map's result code and intent are passed to the form, which fills the address fields
        // and keeps the name typed earlier.
        shadowOf(form).receiveResult(mapIntent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        assertEquals(listOf("Office", "1120 SW 5th Ave", "Portland", "OR", "97204"),
            listOf(R.id.name, R.id.street, R.id.city, R.id.state, R.id.postalCode).map { form.field(it) })
    }

    // ---- 5. account details ----

    @Test
    fun accountDetailsShowsSavesAndShowsNewValuesAfterReopening() {
        TestApp.signIn(email, name = "Pat Lee")
        val screen = open<ProfileDetailsActivity>(ProfileDetailsActivity.createIntent(app))
        // The phone field starts empty for a newly signed-in user.
        assertEquals(listOf("Pat Lee", email, ""), listOf(R.id.nameEditText, R.id.emailEditText, R.id.phoneEditText).map { screen.field(it) })
        screen.text(R.id.nameEditText, "Pat Q. Lee"); screen.text(R.id.emailEditText, "patq@example.com"); screen.text(R.id.phoneEditText, "(555) 123-4567")
        shadowOf(screen).clickMenuItem(R.id.menu_personal_details_save)
        // Saving finishes later, so the test polls until the confirmation dialog is showing.
        TestApp.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Personal data updated successfully.", dialogMessage())
        // Confirming the dialog closes the details screen.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(screen.isFinishing)
        // The user is looked up by the new email, so the change of email reached the backend.
        val stored = TestApp.backend.findUser("patq@example.com")!!
        assertEquals(listOf("Pat Q. Lee", "(555) 123-4567"), listOf(stored.name, stored.phone))

        // Reopening shows the new values, so the save also updated what the screen loads on
        // creation.
        val reopened = open<ProfileDetailsActivity>(ProfileDetailsActivity.createIntent(app))
        assertEquals(listOf("Pat Q. Lee", "patq@example.com", "(555) 123-4567"),
            listOf(R.id.nameEditText, R.id.emailEditText, R.id.phoneEditText).map { reopened.field(it) })
    }

    @Test
    fun accountDetailsValidationAndMissingTokenLogOut() {
        TestApp.signIn(email, name = "Pat Lee")
        val screen = open<ProfileDetailsActivity>(ProfileDetailsActivity.createIntent(app))
        // Fills all three fields, saves, and returns whatever dialog message appears.
        fun save(name: String, mail: String, phone: String): String {
            screen.text(R.id.nameEditText, name); screen.text(R.id.emailEditText, mail); screen.text(R.id.phoneEditText, phone)
            shadowOf(screen).clickMenuItem(R.id.menu_personal_details_save)
            idle()
            return dialogMessage()
        }
        // A phone number without the bracketed area code is rejected with the expected-format
        // message.
        assertEquals("Invalid phone format. Expected\n(xxx) xxx-xxx(x)", save("Pat", email, "555-1234"))
        assertEquals("Name empty or email not valid", save("", email, ""))
        assertEquals("Name empty or email not valid", save("Pat", "pat@", "(555) 123-456"))
        // None of the rejected saves reached the backend.
        assertEquals("Pat Lee", TestApp.backend.findUser(email)!!.name)

        // After the stored token is replaced, saving ends in an authentication error. Confirming
        // it opens onboarding and leaves no locally stored user.
        PKPrefs.setAuthToken("")
        assertTrue(save("Pat", email, "").startsWith("Authentication error."))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(OnboardingActivity::class.java.name, nextScreen(screen))
        assertNull(UserRepository().loadUser())
    }

    // ---- 6. settings ----

    @Test
    fun settingsSwitchesAreStoredAndHomeFollowsThemHelpOpensSupport() {
        TestApp.signIn(email)
        val settings = open<SettingsActivity>(SettingsActivity.createIntent(app))
        // Help, support and FAQ all lead to the support screen.
        for (b in listOf(R.id.helpButton, R.id.supportButton, R.id.faqButton)) {
            settings.tap(b)
            assertEquals(SupportActivity::class.java.name, nextScreen(settings))
        }
        settings.tap(R.id.settingsLifetimeSwitch)
        settings.tap(R.id.settingsGallerySupportSwitch)
        // A fresh screen shows both switches on, so each tap was stored, not only shown.
        val again = open<SettingsActivity>(SettingsActivity.createIntent(app))
        assertTrue(again.findViewById<CompoundButton>(R.id.settingsLifetimeSwitch).isChecked)
        assertTrue(again.findViewById<CompoundButton>(R.id.settingsGallerySupportSwitch).isChecked)

        // Camera and both gallery permissions, the newer media one and the older storage one, are
        // granted so no permission prompt interrupts Home.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        val home = open<HomeActivity>(Intent(app, HomeActivity::class.java))
        // With the switches on, Home starts the camera as soon as it opens.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(home).action)
        home.tap(R.id.fab_add_new)
        idle()
        // With gallery support on, the add button asks whether to take a photo or pick from the
        // gallery.
        assertEquals("Take a photo or choose from gallery?", dialogMessage())
    }

    // ---- 7. follow us, support ----

    @Test
    fun followUsOpensTheBrowserOrTheInstalledApp() {
        // With checkActivities on, starting an intent no activity handles throws, so the browser
        // is registered before any link is tapped.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        // Installs a package with one activity whose VIEW filter matches the given scheme.
        fun handles(pkg: String, scheme: String) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        handles("org.example.browser", "https")
        val buttons = listOf(R.id.h0, R.id.z0, R.id.m1, R.id.o2, R.id.C2)
        fun opened(): List<String> {
            val screen = open<FollowUsActivity>(FollowUsActivity.createIntent(app))
            // opened() builds a new screen, taps each button in order and collects the URI each
            // started intent carries.
            return buttons.map { screen.tap(it); next(screen).data.toString() }
        }
        assertEquals(listOf("https://www.facebook.com/ExampleBrand/", "https://www.instagram.com/examplebrand/", "https://www.pinterest.com/examplebrand",
            "https://twitter.com/@examplebrand", "https://www.youtube.com/channel/UC0000000000000000000000/featured"), opened())
        // After apps for these schemes are installed, each button is expected to start the app's
        // URI instead of the web page.
        handles("com.facebook.katana", "fb"); handles("com.instagram.android", "http"); handles("com.pinterest", "pinterest")
        handles("com.twitter.android", "twitter"); handles("com.google.android.youtube", "youtube")
        assertEquals(listOf("fb://profile/100000000000000", "http://instagram.com/_u/examplebrand", "pinterest://www.pinterest.com/examplebrand",
            "twitter://user?user_id=examplebrand", "youtube://www.youtube.com/channel/UC0000000000000000000000"), opened())
    }

    @Test
    fun supportMailsTheCodesAddressAndChatSaysItCantBeReached() {
        val support = open<SupportActivity>(SupportActivity.createIntent(app))
        support.tap(R.id.contact_by_email)
        // The email button starts a chooser that wraps the mail intent.
        val chooser = next(support)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The address is rebuilt from the scheme-specific part of the mailto URI and checked
        // together with the action and subject.
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:support@mail.example", "PaperKarma Support Inquiry"),
            listOf(mail.action, "mailto:" + mail.data!!.schemeSpecificPart, mail.getStringExtra(Intent.EXTRA_SUBJECT)))
        support.tap(R.id.chat_with_support)
        idle()
        // The message is passed as the assertion text so a failure shows what the screen
        // displayed.
        assertTrue(support.texts().toString(), support.texts().contains("Support can't be reached at the moment. Please, try later."))
    }
}
