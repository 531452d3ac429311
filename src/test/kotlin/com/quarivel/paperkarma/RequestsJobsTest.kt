/*
 * Robolectric tests of the home request list, the archived list, request details, the keycode and
 * ooops resend flows, the mandatory update check and the exit dialog. setUp signs in a fresh user,
 * creates one address and seven requests through the app's API classes against TestApp.backend,
 * then archives three of them. rows() lays out a RecyclerView so every holder exists and reads the
 * header and one text per request. row() only reads holders, so it depends on an earlier rows()
 * call. next() takes the screen a screen started off the queue and builds it, optionally after a
 * Parcel round trip of its intent.
 */
package com.quarivel.paperkarma

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.archivedrequests.ArchivedRequestsActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.home.MandatoryUpdateActivity
import com.quarivel.paperkarma.keycode.KeycodeActivity
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.ooops.OoopsActivity
import com.quarivel.paperkarma.repository.UnsubscribeRepository.SortingOptions
import com.quarivel.paperkarma.requestdetails.RequestDetailsActivity
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.requestsent.RequestSentActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RequestsJobsTest {

    /**
     * nanoTime gives each test's user a different email.
     */
    private lateinit var email: String
    private var addressId = 0
    private val ids = HashMap<String, Int>()
    /**
     * Only the file's path is sent with each request. It holds three bytes, not an image.
     */
    private val photo = File.createTempFile("mail", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    /** A user with requests in every state and several companies, some archived (states set oldest first). */
    @Before
    fun setUp() {
        TestApp.reset()
        email = "requests-${System.nanoTime()}@example.com"
        TestApp.signIn(email)
        addressId = AddressAPI().createAddress(AddressRequest(null, "1 Elm St", null, "Springfield", "IL", "62701", "Home"))
            .blockingFirst().address.addressID
        // Order matters. Each request() waits for the clock to move on, so later entries have
        // later update times. acme is newer than acme-old, which has the same company, and the
        // home list shows the newer one.
        for ((key, company, state) in listOf(
            Triple("brightway", 3102, "pending"), Triple("acme-old", 3101, "failure"), Triple("harbor", 3108, "success"),
            Triple("cobalt", 3103, "failure"), Triple("juniper", 3110, "success"), Triple("lumen", 3112, "failure"),
            Triple("acme", 3101, "success"))) {
            ids[key] = request(company, state)
        }
        // After this, home shows Acme, Cobalt and Brightway. The expected "Archived (2)" leaves
        // out lumen, the archived failed request, just as the deleted Cobalt is later left out of
        // "Archived (3)".
        for (key in listOf("harbor", "juniper", "lumen")) UnsubscribeAPI().setArchived(ids[key]!!, true).blockingFirst()
    }

    /**
     * first{} throws if the backend has no company with that id. The id of the submitted request
     * is returned, so tests can find it later in unsubscribesOf.
     */
    private fun request(company: Int, state: String): Int {
        val c = TestApp.backend.companies.first { it.id == company }
        val id = UnsubscribeAPI().submitUnsubscribe(UnsubscribeUploadRequest(c.id, c.name, null, addressId, photo.path))
            .blockingFirst().unsubscribe.unsubscribeID
        val before = System.currentTimeMillis()
        TestApp.waitFor { System.currentTimeMillis() > before } // distinct update times
        TestApp.backend.setRequestState(id, state)
        return id
    }

    /**
     * Measures at an exact width of 1080 and at most 20000 high, then lays out at that size, so
     * every adapter position has a bound holder. Otherwise findViewHolderForAdapterPosition
     * returns null and the `!!` fails. Position 0 is the header, read through its archivedButton
     * text; other positions read the given TextView.
     */
    private fun rows(activity: Activity, list: Int = R.id.recycler, text: Int = R.id.mailerNameTV): List<String> {
        val rv = activity.findViewById<RecyclerView>(list)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(if (it == 0) R.id.archivedButton else text).text.toString()
        }
    }

    /**
     * Does no layout, so it only finds holders after rows() has laid out the list. That is why
     * tests call rows() first.
     */
    private fun row(activity: Activity, position: Int, list: Int = R.id.recycler): View =
        activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The loading layout turning GONE marks the end of the first poll, so the list is filled when
     * this returns.
     */
    private fun openHome(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility == View.GONE }
        return home
    }

    /**
     * The menu is read from the app compat action bar toolbar.
     */
    private fun menu(activity: Activity): Menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The click's dismiss and callback work is posted, so the main Looper is idled before any
     * check.
     */
    private fun AlertDialog.yes() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Takes the next started activity off the queue and requires it to be of type T. With parcel,
     * the intent is written to a Parcel and read back, rewound by setDataPosition(0), so its
     * extras must survive being parcelled.
     */
    private inline fun <reified T : Activity> next(from: Activity, parcel: Boolean = false): T {
        var intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        if (parcel) { // as Android passes it between processes
            val p = Parcel.obtain()
            intent.writeToParcel(p, 0)
            p.setDataPosition(0)
            intent = Intent.CREATOR.createFromParcel(p)
        }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Taps the header's download while the header is off the window (the user left), lets the download end, then shows it again. */
    private fun downloadWhileDetached(header: View) {
        // Detaches the header at its index, then notes the live threads before the click. After
        // the click it waits up to 10 s on each new thread with a default "Thread-" name. It then
        // puts the header back at the same index.
        val parent = header.parent as ViewGroup
        val index = parent.indexOfChild(header)
        parent.removeView(header)
        val before = Thread.getAllStackTraces().keys
        header.findViewById<View>(R.id.downloadButton).performClick()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        parent.addView(header, index)
    }

    private val acme = "Acme Card Services"
    private val brightway = "Brightway Insurance"
    private val cobalt = "Cobalt Catalog Company"

    @Test
    fun homeListsActiveRequestsFromThePollAndRefreshes() {
        val home = openHome()
        // Default order is newest update first. Position 0 is the header's archived count.
        assertEquals(listOf("Archived (2)", acme, cobalt, brightway), rows(home))
        assertEquals(listOf("Succeeded", "Failed", "Pending"), rows(home, text = R.id.stateTextTV).drop(1))
        // The updated text begins with the ↻ character.
        assertTrue(rows(home, text = R.id.updatedAtTV)[1].startsWith("\u21bb "))
        // The stored user holds the single address and all seven requests, archived ones included.
        val stored = UserRepository().loadUser()!!
        assertEquals(listOf(addressId), stored.addresses!!.map { it.addressID })
        assertEquals(7, stored.unsubscribes!!.size)

        // The new pending request is the newest, so after refresh it sits at position 1 and the
        // list grows to five entries.
        request(3111, "pending") // a request the backend gained since
        home.onRefresh() // the swipe-to-refresh listener
        TestApp.waitFor { rows(home).size == 5 }
        assertEquals("Kestrel Outdoor Gear", rows(home)[1])
        assertFalse(home.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing)
    }

    @Test
    fun unknownTokenShowsTheLogOutDialogAndKeepsTheStoredList() {
        val home = openHome()
        // An unknown token makes the refresh fail with the authentication dialog. The list built
        // from the earlier poll stays shown.
        PKPrefs.setAuthToken("not-a-valid-token")
        home.onRefresh()
        TestApp.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialog().message().startsWith("Authentication error."))
        assertEquals(4, rows(home).size)
        dialog().yes()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Confirming the dialog opens onboarding and leaves no stored token.
        assertFalse(com.quarivel.paperkarma.api.shared.APIUtils.hasAuthToken())
    }

    @Test
    fun sortOrdersAreAppliedStoredAndShownNextTime() {
        val home = openHome()
        // mapOf keeps insertion order, so Z to A is applied last. That is the option checked as
        // stored below.
        val expected = mapOf(
            R.id.newestUpdate to Pair(listOf(acme, cobalt, brightway), "Newest \u2304"),
            R.id.oldestUpdate to Pair(listOf(brightway, cobalt, acme), "Oldest \u2304"),
            R.id.nameAtoZ to Pair(listOf(acme, brightway, cobalt), "A to Z \u2304"),
            R.id.nameZtoA to Pair(listOf(cobalt, brightway, acme), "Z to A \u2304"))
        for ((option, result) in expected) {
            // Lays out the list so row() can find the header.
            rows(home)
            row(home, 0).findViewById<View>(R.id.sortButton).performClick()
            TestApp.waitFor { home.findViewById<View>(option) != null }
            // The sorting panel is shown in FragmentStub while it is open.
            assertEquals(View.VISIBLE, home.findViewById<View>(R.id.FragmentStub).visibility)
            home.findViewById<View>(option).performClick()
            assertEquals(result.first, rows(home).drop(1))
            assertEquals(result.second, row(home, 0).findViewById<TextView>(R.id.sortButton).text.toString())
        }
        assertEquals(SortingOptions.ZtoA, PKPrefs.getUnsubscribeSortingOption())
        // A new Home screen reads the stored option and sorts Z to A at once.
        val again = openHome()
        assertEquals(listOf(cobalt, brightway, acme), rows(again).drop(1))
        row(again, 0).findViewById<View>(R.id.sortButton).performClick()
        TestApp.waitFor { again.findViewById<View>(R.id.nameZtoA) != null }
        // The active option is marked with a check mark in the panel.
        assertEquals("Name (Z to A) ✔️", again.findViewById<TextView>(R.id.nameZtoA).text.toString())
        again.findViewById<View>(R.id.closeSorting).performClick()
        assertEquals(View.GONE, again.findViewById<View>(R.id.FragmentStub).visibility)
    }

    @Test
    fun searchFiltersByCompanyNameAndClosingRestoresTheList() {
        val home = openHome()
        val item = menu(home).findItem(R.id.action_search)
        item.expandActionView()
        // Expanding search hides the header layout. Collapsing shows it again and restores the
        // full list.
        assertEquals(View.GONE, home.findViewById<View>(R.id.layoutHeader).visibility)
        val search = item.actionView as SearchView
        search.setQuery("CATALOG", false)
        assertEquals(listOf(cobalt), rows(home).drop(1))
        search.setQuery("", false) // empty: the whole list again
        assertEquals(listOf(acme, cobalt, brightway), rows(home).drop(1))
        search.setQuery("in", false) // case-insensitive substring
        assertEquals(listOf(brightway), rows(home).drop(1))
        search.setQuery(cobalt, false) // 22 characters: cut to 20, which still match
        assertEquals("Cobalt Catalog Compa", search.query.toString())
        assertEquals(listOf(cobalt), rows(home).drop(1))
        search.setQuery("nothing like this", false)
        assertEquals(emptyList<String>(), rows(home).drop(1))
        item.collapseActionView()
        assertEquals(listOf(acme, cobalt, brightway), rows(home).drop(1))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layoutHeader).visibility)
    }

    @Test
    fun longPressArchivesOrDeletesAndArchivedScreenListsWithSortAndSearch() {
        val home = openHome()
        rows(home)
        // A successful request asks to archive; a failed one asks to delete. Both end with the
        // request archived on the backend, as the checks below show.
        row(home, 1).performLongClick() // Acme, success
        assertEquals("Do you want to archive this request?", dialog().message())
        dialog().yes()
        TestApp.waitFor { TestApp.backend.unsubscribesOf(email).first { it.id == ids["acme"] }.archived && rows(home)[1] != acme }
        // With the newest Acme request archived, the older failed Acme request becomes the
        // company's entry. Its earlier update time puts it after Cobalt.
        assertEquals(listOf("Archived (3)", cobalt, acme, brightway), rows(home)) // the older Acme request is left
        row(home, 1).performLongClick() // Cobalt, failed
        assertEquals("Do you want to delete this request?", dialog().message())
        dialog().yes()
        // Three entries: the header and two requests.
        TestApp.waitFor { rows(home).size == 3 }
        assertTrue(TestApp.backend.unsubscribesOf(email).first { it.id == ids["cobalt"] }.archived)

        row(home, 0).findViewById<View>(R.id.archivedButton).performClick()
        val archived = next<ArchivedRequestsActivity>(home)
        assertEquals("Archived Count (3)", archived.supportActionBar!!.title)
        assertEquals(listOf(acme, "Juniper Pet Supply", "Harbor Home Furnishings"), rows(archived, R.id.recycler_view).drop(1))
        // The archived screen keeps the header but hides its archived button.
        assertEquals(View.INVISIBLE, row(archived, 0, R.id.recycler_view).findViewById<View>(R.id.archivedButton).visibility)
        row(archived, 0, R.id.recycler_view).findViewById<View>(R.id.sortButton).performClick()
        TestApp.waitFor { archived.findViewById<View>(R.id.nameAtoZ) != null }
        archived.findViewById<View>(R.id.nameAtoZ).performClick()
        assertEquals(listOf(acme, "Harbor Home Furnishings", "Juniper Pet Supply"), rows(archived, R.id.recycler_view).drop(1))
        val item = menu(archived).findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("HOME", false)
        assertEquals(listOf("Harbor Home Furnishings"), rows(archived, R.id.recycler_view).drop(1))
        (item.actionView as SearchView).setQuery("", false)
        // The header is subtracted, leaving the three archived requests.
        assertEquals(3, rows(archived, R.id.recycler_view).size - 1)
        item.collapseActionView()
        assertEquals(3, rows(archived, R.id.recycler_view).size - 1)
    }

    @Test
    fun requestDetailsFetchVoteAndArchiveFromTheMenu() {
        val home = openHome()
        rows(home)
        row(home, 1).performClick()
        // parcel = true, so the request must reach the details screen after an intent Parcel round
        // trip.
        val details = next<RequestDetailsActivity>(home, parcel = true)
        TestApp.waitFor { details.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
        assertEquals(acme, details.supportActionBar!!.title)
        val header = details.findViewById<View>(R.id.requestDetailsHeaderView)
        assertEquals("Succeeded", header.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(acme, details.findViewById<TextView>(R.id.mailerNameText).text.toString())
        // Only the digits of the label are compared: one earlier request, the failed Acme one, is
        // listed below.
        assertEquals("1", details.findViewById<TextView>(R.id.previous_requests_count).text.toString().filter { it.isDigit() })
        val previous = details.findViewById<android.view.ViewGroup>(R.id.previous_requests_container).getChildAt(0)
        assertEquals("Failed", previous.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals("Home", previous.findViewById<TextView>(R.id.addressNameText).text.toString())
        assertEquals("Home", details.findViewById<TextView>(R.id.recipient_name_text).text.toString())
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.listeningContainer).visibility)
        // Voting yes shows the voted container and records a good vote on the backend.
        details.findViewById<View>(R.id.yesCard).performClick()
        TestApp.waitFor { details.findViewById<View>(R.id.votedContainer).visibility == View.VISIBLE }
        assertEquals(details.getString(R.string.company_listening__yes_they_are),
            details.findViewById<TextView>(R.id.voteResultText).text.toString())
        assertTrue(TestApp.backend.unsubscribesOf(email).first { it.id == ids["acme"] }.vote!!.good)

        // the voted request, polled again, passes to the details screen and shows the vote
        home.onRefresh()
        TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility == View.GONE }
        rows(home)
        row(home, 1).performClick()
        val again = next<RequestDetailsActivity>(home, parcel = true)
        TestApp.waitFor { again.findViewById<View>(R.id.votedContainer).visibility == View.VISIBLE }
        // A succeeded request offers Archive in the menu; the pending one in the next test offers
        // Delete.
        assertEquals("Archive", shadowOf(again).optionsMenu.findItem(R.id.action_delete_archive).title.toString())
        shadowOf(again).clickMenuItem(R.id.action_delete_archive)
        TestApp.waitFor { again.isFinishing }
        assertTrue(TestApp.backend.unsubscribesOf(email).first { it.id == ids["acme"] }.archived)
    }

    @Test
    fun keycodeResendFromDetailsEndsOnRequestSentAndHome() {
        val home = openHome()
        rows(home)
        // Position 3 is Brightway, pending and without a keycode, so details shows the keycode
        // header.
        row(home, 3).performClick() // Brightway, pending, keycode company without a keycode
        val details = next<RequestDetailsActivity>(home)
        TestApp.waitFor { details.findViewById<View>(R.id.requestDetailsKeyCodeHeaderView).visibility == View.VISIBLE }
        assertEquals("Delete", shadowOf(details).optionsMenu.findItem(R.id.action_delete_archive).title.toString())
        // The download starts the keycode screen even though the header was off the window when it
        // ran.
        downloadWhileDetached(details.findViewById(R.id.requestDetailsKeyCodeHeaderView))
        TestApp.waitFor { shadowOf(details).peekNextStartedActivity() != null }
        val keycode = next<KeycodeActivity>(details)
        val count = TestApp.backend.unsubscribesOf(email).size
        // With no keycode entered, b2 shows a dialog and submits nothing; the request count stays
        // the same.
        keycode.findViewById<View>(R.id.b2).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.startsWith("You can skip the flow"))
        assertEquals(count, TestApp.backend.unsubscribesOf(email).size)
        keycode.findViewById<EditText>(R.id.B0).setText("kc42")
        keycode.findViewById<View>(R.id.b2).performClick()
        TestApp.waitFor { shadowOf(keycode).peekNextStartedActivity() != null }
        val sent = TestApp.backend.unsubscribesOf(email).last()
        // The keycode is sent upper-cased, and the older Brightway request is archived.
        assertEquals("KC42", sent.keycode)
        assertTrue(TestApp.backend.unsubscribesOf(email).first { it.id == ids["brightway"] }.archived)
        val done = next<RequestSentActivity>(keycode)
        assertEquals(brightway, done.findViewById<TextView>(R.id.company_name_text).text.toString())
        done.findViewById<View>(R.id.home_button).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(done).nextStartedActivity.component!!.className)
    }

    @Test
    fun ooopsResendFromDetailsSubmitsAndEndsOnRequestSent() {
        val ironleaf = request(3109, "pending") // Ironleaf Bank, an "oops" company
        // Every address of the user is set to oops = false, which the flow needs to reach the
        // ooops header.
        TestApp.backend.addressesOf(email).forEach { it.oops = false } // the address is not opted out
        val home = openHome()
        assertEquals("Ironleaf Bank", rows(home)[1])
        row(home, 1).performClick()
        val details = next<RequestDetailsActivity>(home)
        TestApp.waitFor { details.findViewById<View>(R.id.requestDetailsOoopsHeaderView).visibility == View.VISIBLE }
        downloadWhileDetached(details.findViewById(R.id.requestDetailsOoopsHeaderView))
        TestApp.waitFor { shadowOf(details).peekNextStartedActivity() != null }
        val ooops = next<OoopsActivity>(details)
        val count = TestApp.backend.unsubscribesOf(email).size
        ooops.findViewById<Button>(R.id.submitButton).performClick()
        TestApp.waitFor { shadowOf(ooops).peekNextStartedActivity() != null }
        // Submitting creates one new request and archives the one it resends.
        assertEquals(count + 1, TestApp.backend.unsubscribesOf(email).size)
        assertTrue(TestApp.backend.unsubscribesOf(email).first { it.id == ironleaf }.archived)
        assertEquals("Ironleaf Bank", next<RequestSentActivity>(ooops).findViewById<TextView>(R.id.company_name_text).text.toString())
    }

    @Test
    fun mandatoryUpdateOpensOnlyForANewerVersion() {
        // Parts compare as numbers (1.10 is newer than 1.9), and a missing part counts as 0 (1.0.0 equals 1.0).
        for ((installed, version, opens) in listOf(Triple("1.9", "1.10", true), Triple("1.0", "1.0.1", true),
                Triple("1.0", "1.0.0", false), Triple("1.0", "0.9.9", false))) {
            // Sets the installed versionName on each pass, paired with the backend's current
            // version.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo("com.quarivel.paperkarma").versionName = installed
            TestApp.backend.currentVersionAndroid = version
            val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
            TestApp.waitFor { controller.get().findViewById<View>(R.id.layoutLoading).visibility == View.GONE }
            // Clears the activities started so far, so only what the resume starts is checked.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
            controller.pause().resume() // Home checks the polled version when it shows again
            val started = shadowOf(controller.get()).nextStartedActivity
            // The version string is the assertion message, so a failure names the case.
            assertEquals(version, opens, started?.component?.className == MandatoryUpdateActivity::class.java.name)
            if (!opens) assertNull(version, started)
        }
        TestApp.backend.currentVersionAndroid = null
        // Registers a resolver for the store intent, so the update button's start call can find an
        // activity.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quarivel.paperkarma"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(store,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Details" } })
        val update = Robolectric.buildActivity(MandatoryUpdateActivity::class.java).setup().get()
        // B2 opens the store page for this package and finishes. V0 below only finishes and starts
        // nothing.
        update.findViewById<View>(R.id.B2).performClick()
        assertEquals(store.data, shadowOf(update).nextStartedActivity.data)
        assertTrue(update.isFinishing)
        val close = Robolectric.buildActivity(MandatoryUpdateActivity::class.java).setup().get()
        close.findViewById<View>(R.id.V0).performClick()
        assertTrue(close.isFinishing)
        assertNull(shadowOf(close).nextStartedActivity)
    }

    @Test
    fun backAsksToExitAndYesClosesTheApp() {
        val home = openHome()
        // Back shows the exit dialog; confirming it finishes Home.
        home.onBackPressed()
        assertEquals("Are you sure you want to exit the app?", dialog().message())
        dialog().yes()
        assertTrue(home.isFinishing)
    }
}
