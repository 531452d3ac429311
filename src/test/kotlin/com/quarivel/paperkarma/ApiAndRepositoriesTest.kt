/*
 * Calls the app's API classes synchronously with blockingFirst against TestApp.backend, then saves
 * polled users through the Realm repositories and checks what they read back. The helpers create
 * an address and upload a request photo from a temp file; most tests sign in with a fresh email
 * from newEmail, so they never share a backend user. The tests cover the auth error from
 * APIUtils.handleError, deletion shown through deletedAt, archiving, Realm instance counts, the
 * order of HomeService results and the four sort options.
 */
package com.quarivel.paperkarma

import android.os.Looper
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.LoginRequest
import com.quarivel.paperkarma.model.request.SignupRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.PollResponse
import com.quarivel.paperkarma.model.response.UnsubscribeResponse
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository.SortingOptions
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.service.home.HomeService
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.exception.WebServiceAuthError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's API and repository classes against the backend and Realm stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ApiAndRepositoriesTest {

    @Before
    fun setUp() = TestApp.reset()

    /**
     * nanoTime differs on each call, so no two calls in a run return the same email.
     */
    private fun newEmail() = "user-${System.nanoTime()}@example.com"

    private fun addAddress(): PKAddress = AddressAPI().createAddress(
        AddressRequest(null, "12 Elm St", null, "Springfield", "IL", "62701", "Home")).blockingFirst().address

    /**
     * Returns the request ID the backend assigned; mailerId may be null, and the default photo is
     * the UTF-8 bytes of a short text.
     */
    private fun upload(addressId: Int, mailerId: Int?, mailerName: String, photo: ByteArray = "photo of $mailerName".toByteArray()): Int {
        // The upload request takes a file path rather than bytes, so the photo is written to a
        // temp file in the cache folder.
        val file = File.createTempFile("scan", ".jpg", RuntimeEnvironment.getApplication().cacheDir).apply { writeBytes(photo) }
        return UnsubscribeAPI().submitUnsubscribe(UnsubscribeUploadRequest(mailerId, mailerName, "no more mail", addressId, file.path))
            .blockingFirst().unsubscribe.unsubscribeID
    }

    /** A later time than any stamped so far, so the stand-in's update dates differ. */
    private fun nextMillisecond() = System.currentTimeMillis().let { t -> TestApp.waitFor { System.currentTimeMillis() > t } }

    @Test
    fun signUpThenLoginAcceptsOnlyTheStoredPassword() {
        val email = newEmail()
        val created = UserAPI().signup(SignupRequest("Ann Lee", email, "pw-123", "pw-123")).blockingFirst().user
        assertEquals("Ann Lee", created.name)

        val user = UserAPI().login(LoginRequest(email, "pw-123")).blockingFirst().user
        assertEquals(created.userID, user.userID)
        assertTrue(user.accessToken.isNotEmpty())

        // test() keeps the error instead of throwing it; single() fails unless exactly one error
        // arrived within ten seconds.
        val failure = UserAPI().login(LoginRequest(email, "pw-124")).test().awaitDone(10, TimeUnit.SECONDS).errors().single()
        val errors = mutableListOf<PKError>()
        APIUtils.handleError(failure, object : PresentationDataDelegate {
            override fun onLoaded() {}
            override fun onDataReceived(data: Any?) {}
            override fun onError(error: PKError) { errors.add(error) }
        })
        // A wrong password must map to WebServiceAuthError and to nothing else.
        assertTrue(errors.single() is WebServiceAuthError)
    }

    @Test
    fun addressCreatedIsListedByPollThenDeleted() {
        TestApp.signIn(newEmail())
        val address = addAddress()

        val polled = UserAPI().getPolls().blockingFirst().user!!
        assertEquals(listOf(address.addressID), polled.addresses!!.map { it.addressID })
        assertNull(polled.addresses!!.single().deletedAt)
        UserRepository().saveUser(polled)
        assertEquals(listOf("12 Elm St"), AddressRepository().loadAllAddresses().map { it.address1 })

        // The deleted address stays in the next poll with deletedAt set, and loadAllAddresses
        // leaves it out once the polled user is saved.
        AddressAPI().deleteAddress(address.addressID).blockingFirst()
        val after = UserAPI().getPolls().blockingFirst().user!!
        assertNotNull(after.addresses!!.single().deletedAt)
        UserRepository().saveUser(after)
        assertTrue(AddressRepository().loadAllAddresses().isEmpty())
    }

    @Test
    fun requestUploadedThenArchivedIsArchivedInTheNextPoll() {
        val email = newEmail()
        TestApp.signIn(email)
        // Arbitrary binary bytes, compared byte for byte below, so any change to the file content
        // during upload fails the test.
        val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0, 13, 10, 0x7F, 0xFF.toByte(), 0xD9.toByte())
        val id = upload(addAddress().addressID, 3108, "Harbor Home Furnishings", photo)
        assertArrayEquals(photo, TestApp.backend.unsubscribesOf(email).single().photo)
        TestApp.backend.setRequestState(id, "success")

        assertEquals(true, UnsubscribeAPI().setArchived(id, true).blockingFirst().unsubscribe.archived)

        val polled = UserAPI().getPolls().blockingFirst().user!!
        assertEquals(true, polled.unsubscribes!!.single().archived)
        UserRepository().saveUser(polled)
        val repository = UnsubscribeRepository()
        assertEquals(listOf(id), repository.loadArchivedUnsubscribes().map { it.unsubscribeID })
        // With false as the first argument, the list contains none of the user's requests, because
        // the only request is archived.
        assertTrue(repository.loadUnsubscribesWrapped(false, SortingOptions.NewestUpdate).isEmpty())
    }

    @Test
    fun repositoriesCloseEveryRealmTheyOpen() {
        TestApp.signIn(newEmail())
        val address = addAddress()
        upload(address.addressID, 3108, "Harbor Home Furnishings")
        val user = UserAPI().getPolls().blockingFirst().user!!
        // Counted after the API calls, so only the repository calls below are measured.
        val open = Realm.openInstanceCount
        UserRepository().run { saveUser(user); loadUser() }
        AddressRepository().run {
            insertOrUpdate(address, AddressRepository.AddressType.ADDRESS)
            loadAddress(address.addressID, AddressRepository.AddressType.ADDRESS)
            loadAddressesForIds(listOf(address.addressID))
            loadAllAddresses()
        }
        UnsubscribeRepository().run {
            saveUnsubscribe(user.unsubscribes!!.single())
            countNonFailedUnsubscribes()
            loadArchivedUnsubscribes()
            loadUnsubscribesWrapped(false, SortingOptions.NewestUpdate)
        }
        assertEquals(open, Realm.openInstanceCount)
    }

    @Test
    fun archiveInFlightWhenHomePollsStillReports() {
        TestApp.signIn(newEmail())
        upload(addAddress().addressID, 3108, "Harbor Home Furnishings")
        val unsubscribe = UserAPI().getPolls().blockingFirst().user!!.unsubscribes!!.single()
        val received = mutableListOf<Any?>()
        val service = HomeService()
        service.setDelegate(object : PresentationDataDelegate {
            override fun onLoaded() {}
            override fun onDataReceived(data: Any?) { received.add(data) }
            override fun onError(error: PKError) {}
        })
        // Both calls answer at once; their results wait on the main looper, as an answer does while Home refreshes.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            // The unsubscribe call is issued before the poll, and both complete on the calling
            // thread under the trampoline.
            service.unsubscribe(unsubscribe)
            service.poll()
        } finally {
            // Restored in finally, so a failure here does not leave later tests on the trampoline
            // scheduler.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Both answers reach the delegate, with the unsubscribe response first, so a poll started
        // during the archive call does not hide that call's result.
        assertEquals(listOf(UnsubscribeResponse::class, PollResponse::class), received.map { it!!::class })
    }

    @Test
    fun polledUserIsSavedAndItsRequestsReadBackInEachSortOrder() {
        TestApp.signIn(newEmail())
        val addressId = addAddress().addressID
        val harbor = upload(addressId, null, "Harbor Home Furnishings")
        val lumen = upload(addressId, 3112, "Lumen Wireless")
        val acme = upload(addressId, 3101, "Acme Card Services")
        // Updated oldest to newest: Lumen, Acme, Harbor (neither the upload order nor a name order).
        for (id in listOf(lumen, acme, harbor)) {
            // Waits for the clock to pass the last stamp, so each state change gets a strictly
            // later update time, from lumen (oldest) to harbor (newest).
            nextMillisecond()
            TestApp.backend.setRequestState(id, "success")
        }

        UserRepository().saveUser(UserAPI().getPolls().blockingFirst().user!!)
        assertEquals(3, UserRepository().loadUser()!!.unsubscribes!!.size)

        val repository = UnsubscribeRepository()
        // Each wrapped entry must hold exactly one request; single() fails if a sort puts two
        // requests in one entry.
        fun names(option: SortingOptions) = repository.loadUnsubscribesWrapped(false, option).map { it.items.single().mailerName }
        // NewestUpdate reverses the update order so harbor comes first, and OldestUpdate keeps it
        // so lumen comes first.
        assertEquals(listOf("Harbor Home Furnishings", "Acme Card Services", "Lumen Wireless"), names(SortingOptions.NewestUpdate))
        assertEquals(listOf("Lumen Wireless", "Acme Card Services", "Harbor Home Furnishings"), names(SortingOptions.OldestUpdate))
        // AtoZ and ZtoA sort by mailer name, regardless of upload or update order.
        assertEquals(listOf("Acme Card Services", "Harbor Home Furnishings", "Lumen Wireless"), names(SortingOptions.AtoZ))
        assertEquals(listOf("Lumen Wireless", "Harbor Home Furnishings", "Acme Card Services"), names(SortingOptions.ZtoA))
    }
}
