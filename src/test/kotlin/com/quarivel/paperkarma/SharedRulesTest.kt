/*
 * Checks shared helpers directly, without a screen: APIUtils.handleError turns failures into
 * delegate errors, Security.verifyPurchase checks an RSA signature over purchase data, PKPrefs
 * keeps the fetched-since date and honours a migration flag, PKAddress.displayAddress joins
 * address parts, and DateHelper's formatters read and write the API's dates. Each test builds its
 * own input in place, and the PKPrefs test sets every value before reading it.
 */
package com.quarivel.paperkarma

import android.util.Base64
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.util.DateHelper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.exception.WebServiceGenericError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.subscriptions.Security
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.util.Date
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** Rules of the shared classes the jobs rest on. The 401 branch of handleError: ApiAndRepositoriesTest. */
@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {

    @Test
    fun handleErrorGivesAGenericErrorForAnyFailureButA401() {
        // Errors are collected in a list, so the count shows how many of the four calls below
        // reached a delegate.
        val errors = mutableListOf<PKError>()
        val delegate = object : PresentationDataDelegate {
            override fun onLoaded() {}
            override fun onDataReceived(data: Any?) {}
            override fun onError(error: PKError) { errors.add(error) }
        }
        // 403 and 500 are both HTTP failures other than 401, and each must map to
        // WebServiceGenericError.
        APIUtils.handleError(HttpException(Response.error<Any>(403, "{}".toResponseBody())), delegate)
        APIUtils.handleError(HttpException(Response.error<Any>(500, "{}".toResponseBody())), delegate)
        APIUtils.handleError(IOException("connection reset"), delegate)
        // With a null delegate the error has nowhere to go. The call must not throw and adds
        // nothing, so three errors are expected, not four.
        APIUtils.handleError(IOException("no one listens"), null)
        assertEquals(3, errors.size)
        assertTrue(errors.all { it is WebServiceGenericError })
    }

    @Test
    fun securityAcceptsOnlyASignatureOfTheDataUnderTheGivenKey() {
        // A fresh 2048-bit RSA pair is made for each run. The test signs with its private half and
        // hands Security the public half.
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val keys = generator.generateKeyPair()
        // Signs with SHA1withRSA and encodes the result in Base64 without line breaks, which is
        // the form verifyPurchase accepts in the first check.
        fun sign(data: String, key: PrivateKey) = Signature.getInstance("SHA1withRSA").run {
            initSign(key); update(data.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        // The public key's standard encoding, in Base64 without wrapping, is the key string
        // verifyPurchase is given.
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val data = """{"orderId":"GPA.1","productId":"lifetime","purchaseState":0}"""
        val signature = sign(data, keys.private)

        assertTrue(Security.verifyPurchase(publicKey, data, signature))
        // Data changed after signing (purchaseState 0 becomes 1) must fail the check.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("0}", "1}"), signature))
        // A valid signature made with another key pair must also fail, so the check is bound to
        // the given public key.
        assertFalse(Security.verifyPurchase(publicKey, data, sign(data, generator.generateKeyPair().private)))
        // An empty signature gives false, not an exception.
        assertFalse(Security.verifyPurchase(publicKey, data, ""))
        // A key string that can't be read as a key ends in IOException, whereas a bad signature
        // only returns false.
        assertThrows(IOException::class.java) { Security.verifyPurchase("bm90IGEga2V5", data, signature) }
    }

    @Test
    fun fetchedSinceRoundTripsAndTheMigrationFlagRestartsItFrom1970Once() {
        // The date carries milliseconds, so the round trip shows that PKPrefs keeps the time to
        // the millisecond.
        val synced = Date(1_551_702_896_789L)
        PKPrefs.setFetchedSince(synced)
        assertEquals(synced, PKPrefs.getFetchedSince())

        // With the flag set, the next read returns Date(1970L), which is 1970 ms after the epoch,
        // and clears the flag, so the restart happens only once.
        PKPrefs.setRequiresFreshDataFetchAfterMigration(true)
        assertEquals(Date(1970L), PKPrefs.getFetchedSince())
        assertFalse(PKPrefs.isRequiresFreshDataFetchAfterMigration())
        // With the flag cleared, a stored date is returned as is again.
        PKPrefs.setFetchedSince(synced)
        assertEquals(synced, PKPrefs.getFetchedSince())
    }

    @Test
    fun displayAddressSkipsEmptyAndMissingParts() {
        // Only the five given parts vary; every other constructor value stays fixed.
        fun shown(address1: String?, address2: String?, city: String?, state: String?, postalCode: String?) =
            PKAddress(1, address1, city, state, postalCode, null, null, "Home", null, address2, null, null, false, false).displayAddress()
        // With all parts present, they are joined by ", ", and the state and postal code are
        // joined by a space.
        assertEquals("1 Main St, Apt 2, Springfield, IL 62701", shown("1 Main St", "Apt 2", "Springfield", "IL", "62701"))
        // The empty address1 and the null address2 and postal code drop out together with their
        // separators.
        assertEquals("Springfield, IL", shown("", null, "Springfield", "IL", null))
        // With no city or state, the postal code follows the first line after one comma, and the
        // empty address2 is skipped.
        assertEquals("PO Box 6021, 57117", shown("PO Box 6021", "", null, null, "57117"))
    }

    @Test
    fun dateHelperReadsTheApisDateFormats() {
        // This UTC instant is the reference; the parses below must all land on it.
        val instant = Date.from(Instant.parse("2019-03-04T12:34:56.789Z"))
        assertEquals(instant, DateHelper.dateFormatter.parse("2019-03-04T12:34:56.789Z"))
        // The same instant written with a +02:00 offset. dateFormatter applies the offset, so
        // 14:34 at +02:00 equals 12:34Z.
        assertEquals(instant, DateHelper.dateFormatter.parse("2019-03-04T14:34:56.789+02:00"))
        assertEquals(Date.from(Instant.parse("2019-03-04T12:34:56Z")), DateHelper.subscriptionFormatter.parse("2019-03-04T12:34:56Z"))
        // Formatting writes UTC with a Z and three fraction digits, matching the string parsed
        // above.
        assertEquals("2019-03-04T12:34:56.789Z", DateHelper.dateFormatter.format(instant))
    }
}
