package com.quarivel.paperkarma

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.confirmscan.ConfirmScanActivity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.horus.HorusActivity
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.image.ImageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class ScanJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestApp.reset()

    /** Signs in a user with [count] addresses on the backend and stores them as Home's poll does. */
    private fun signInWithAddresses(email: String, count: Int = 2): List<PKAddress> {
        TestApp.signIn(email)
        val added = (1..count).map {
            AddressAPI().createAddress(AddressRequest(null, "$it Main St", null, "Springfield", "IL", "6270$it", "Place $it"))
                .blockingFirst().address
        }
        UserRepository().saveUser(UserAPI().getPolls().blockingFirst().user!!)
        return added
    }

    /** A JPEG whose processed copy (the bytes the app uploads) makes the stand-in answer [kind] (0 best, 1 list, 2 none). */
    private fun photo(kind: Long, companyId: Int? = null): ByteArray {
        for (i in 0 until 5000) {
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.rgb(i % 256, (i / 256) * 40 % 256, 90))
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val file = File(app.cacheDir, "probe.jpg").apply { writeBytes(bytes) }
            val hash = CRC32().apply { update(File(ImageUtils.compressImage(file.path)!!).readBytes()) }.value
            val first = TestApp.backend.companies[((hash / 3) % TestApp.backend.companies.size).toInt()]
            if (hash % 3 == kind && (companyId == null || first.id == companyId)) return bytes
        }
        throw AssertionError("no photo found")
    }

    /** Answers the camera intent as Android's camera app does: writes the JPEG into the EXTRA_OUTPUT Uri, then RESULT_OK. */
    private fun answerCamera(activity: Activity, bytes: ByteArray?): Intent {
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        if (bytes == null) {
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        } else {
            val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Written through the descriptor the content resolver opens (closing the ParcelFileDescriptor itself needs
            // --add-opens java.base/java.io under JDK 17).
            java.io.FileOutputStream(app.contentResolver.openFileDescriptor(uri, "w")!!.fileDescriptor).use { it.write(bytes) }
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        }
        return camera.intent
    }

    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    @Test
    fun scanFromHomeTakesAPhotoAndRecognisesTheCompany() {
        signInWithAddresses("scan@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app)).setup().get()
        TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility == View.GONE }
        home.findViewById<View>(R.id.fab_add_new).performClick()
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))

        answerCamera(home, photo(0, 3108))
        val horus = next<HorusActivity>(home)
        TestApp.waitFor { shadowOf(horus).peekNextStartedActivity() != null }
        val confirm = next<ConfirmScanActivity>(horus)
        println("EXPLORE " + confirm.findViewById<android.widget.TextView>(R.id.tvMatchingText).text)
    }
}
