/*
 * Robolectric tests that drive screens and a service no other screen reaches: the phone masking
 * call info screen, its two call screens, the Horus upload test screen and the Firebase messaging
 * service. Each test starts from TestApp.reset() and works against TestApp.backend. Some tests
 * change a backend flag or field to steer the result, such as making the token request fail or
 * fixing the next address id. Permission requests, picker and camera results are answered by hand
 * through Robolectric shadows. Asynchronous work is awaited with TestApp.waitFor or by idling the
 * main Looper.
 */
package com.quarivel.paperkarma

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.backend.BackendStandIn
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.horus.HorusUploadTestActivity
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.phonemaskingcall.PhoneMaskingCallActivity
import com.quarivel.paperkarma.phonemaskingcall.PhoneMaskingCallInfoActivity
import com.quarivel.paperkarma.phonemaskingcall.PhoneMaskingCallV2Activity
import com.quarivel.paperkarma.util.push.PKFirebaseInstanceIDService
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.CRC32
import javax.imageio.ImageIO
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Jobs no screen starts today: phone masking call screens, the Horus upload test screen, push messages. */
@RunWith(RobolectricTestRunner::class)
class RemainingJobsTest {
    /**
     * A getter rather than a stored value, so every use reads the application Robolectric created
     * for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val company = "Fairview Cable & Internet"
    private val phone = "(555) 010-0142"

    @Before
    fun setUp() {
        // Runs before every test, so each test starts from whatever state TestApp.reset() sets up,
        // not from what an earlier test left behind.
        TestApp.reset()
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is
     * returned so tests can later recreate, pause or destroy it.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup()

    /**
     * Checks that the last permission request used the given code and asked only for RECORD_AUDIO.
     * It then grants the permission in the shadow application before calling the activity's
     * callback, so any permission check the screen makes in that callback already sees the grant.
     */
    private fun grantMic(activity: Activity, code: Int) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(code, asked.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity with this action.
        // Reading it here also removes it from the queue, so later nextStartedActivity checks see
        // only what the screen itself starts.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(code, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /**
     * Takes the next started activity off the queue. The `!!` fails the test with an exception if
     * that intent names no component.
     */
    private fun assertOpensHome(activity: Activity) =
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

    @Test
    fun infoScreenOpensCallScreenWhichGetsATokenOnceTheMicIsGranted() {
        // The info screen gets the company and phone under MAILER_NAME and MAILER_PHONE. The
        // assertions below show it passes both on unchanged to the call screen.
        val info = start(PhoneMaskingCallInfoActivity::class.java, Intent(app, PhoneMaskingCallInfoActivity::class.java)
            .putExtra("MAILER_NAME", company).putExtra("MAILER_PHONE", phone)).get()
        val text = info.findViewById<TextView>(R.id.sensitive_info_text).text.toString()
        assertTrue(text.contains(info.getString(R.string.bold__sensitive_information)))
        info.findViewById<Button>(R.id.start_call_button).performClick()
        val callIntent = shadowOf(info).nextStartedActivity
        assertEquals(PhoneMaskingCallV2Activity::class.java.name, callIntent.component!!.className)
        assertEquals(company, callIntent.getStringExtra("MAILER_NAME"))
        assertEquals(phone, callIntent.getStringExtra("MAILER_PHONE"))

        // The intent captured from the info screen is used as it is, so the call screen sees
        // exactly the extras the info screen wrote.
        val call = start(PhoneMaskingCallV2Activity::class.java, callIntent).get()
        val callButton = call.findViewById<Button>(R.id.callButton)
        assertFalse(callButton.isEnabled) // INITIALISING until a token comes
        // The call screen asks for the microphone with request code 114. The button only turns on
        // after the grant, which starts the token request.
        grantMic(call, 114)
        TestApp.waitFor { callButton.isEnabled } // READY: the stand-in's token arrived
        assertEquals("Calling...", call.findViewById<TextView>(R.id.callStatusText).text.toString())

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val speakerOn = audio.isSpeakerphoneOn // (READY leaves the button disabled; its handler is what is run)
        // Pressing twice must return the speaker to its starting state, so each press flips it
        // rather than setting a fixed value.
        call.findViewById<android.view.View>(R.id.speakerButton).performClick()
        assertEquals(!speakerOn, audio.isSpeakerphoneOn)
        call.findViewById<android.view.View>(R.id.speakerButton).performClick()
        assertEquals(speakerOn, audio.isSpeakerphoneOn)

        // The call and mic buttons have empty handlers: nothing is placed, nothing changes.
        callButton.performClick()
        call.findViewById<android.view.View>(R.id.micButton).performClick()
        assertEquals(call.getString(R.string.call), callButton.text.toString())
        // Null because grantMic already took the permission intent off the queue, and neither
        // click started anything.
        assertNull(shadowOf(call).nextStartedActivity)

        call.findViewById<android.view.View>(R.id.closeButton).performClick()
        assertOpensHome(call)
    }

    @Test
    fun failedTokenRequestShowsTheDialogThatLeadsHome() {
        // The permission is granted before the screen starts, so no permission request is made and
        // the token request runs straight away against the failing backend.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestApp.backend.tokenServiceDown = true
        // try/finally clears tokenServiceDown even when waitFor throws because no dialog appeared.
        // Later steps then do not run against a failing token service.
        val call = try {
            start(PhoneMaskingCallV2Activity::class.java, PhoneMaskingCallV2Activity.createIntent(app, phone, company)).get()
                .also { TestApp.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null } }
        } finally {
            TestApp.backend.tokenServiceDown = false
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().startsWith("Currently there is a problem"))
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button's work is posted to the main Looper. Idling runs it before the test
        // checks that Home was started.
        shadowOf(Looper.getMainLooper()).idle()
        assertOpensHome(call)
    }

    @Test
    fun olderCallScreenGetsATokenSurvivesRecreationAndRunsItsButtons() {
        val request = UnsubscribeUploadRequest(3106, company, null, 1, null)
        val controller = start(PhoneMaskingCallActivity::class.java, Intent(app, PhoneMaskingCallActivity::class.java)
            .putExtra("REQUEST", request).putExtra("MAILER_PHONE", phone))
        // The older call screen asks for the microphone with request code 1, not 114.
        grantMic(controller.get(), 1)
        // ShadowLog keeps every log line of the test, so the count keeps growing across activity
        // instances. That is why it reaches 1 for the first instance and 2 after recreation.
        fun tokens() = ShadowLog.getLogsForTag("VoiceActivity").count { it.msg == "Access token received" }
        TestApp.waitFor { tokens() == 1 }

        // recreate() destroys the activity and builds a new instance from the saved state.
        // mailerPhone and request must come back from the intent or that state.
        controller.recreate()
        val call = controller.get()
        assertEquals(phone, call.mailerPhone)
        assertEquals(request, call.request)
        TestApp.waitFor { tokens() == 2 } // asked again by the new instance

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The speaker is on once the token arrives, and the speaker menu item turns it off.
        assertTrue(audio.isSpeakerphoneOn)
        shadowOf(call).clickMenuItem(R.id.menu_speaker)
        assertFalse(audio.isSpeakerphoneOn)

        fun fab(id: Int) = call.findViewById<FloatingActionButton>(id)
        // The call fab opens a dialog with an R.id.content field for the number. Confirming it
        // places the call, which shows the hang-up fab, and hanging up shows the call fab again.
        fab(R.id.call_action_fab).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.content).setText(phone)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { fab(R.id.hangup_action_fab).isShown }
        fab(R.id.mic_action_fab).performClick() // empty handler
        fab(R.id.hangup_action_fab).performClick()
        TestApp.waitFor { fab(R.id.call_action_fab).isShown && !fab(R.id.hangup_action_fab).isShown }

        // Back finishes the activity and starts no dialog.
        call.onBackPressed()
        assertTrue(call.isFinishing)
    }

    /** A small JPEG of my own whose CRC32 % 3 picks the stand-in's recognition answer (0 best match, 2 no match). */
    private fun photo(answer: Long): File {
        // Each shade draws a different pixel pattern, so the JPEG bytes and their CRC32 change.
        // The loop returns the first shade whose CRC32 % 3 equals answer. With answer outside 0..2
        // it never ends. Repeated calls with the same answer rebuild the same bytes and rewrite
        // the same file.
        var shade = 0
        while (true) {
            val image = BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB)
            // The mask keeps each pixel within 24-bit RGB.
            for (x in 0 until 32) for (y in 0 until 24) image.setRGB(x, y, (shade * 7919 + x * 256 + y) and 0xffffff)
            val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
            if (CRC32().apply { update(bytes) }.value % 3 == answer) {
                return File(app.cacheDir, "mail-$shade.jpg").apply { writeBytes(bytes) }
            }
            shade++
        }
    }

    private fun pick(activity: Activity, code: Int, file: File) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(code, asked.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun horusUploadTestScreenAsksOnItselfRecognisesPhotosAndSendsAnUnsubscribe() {
        val email = "horus-test@example.com"
        TestApp.signIn(email)
        val screen = start(HorusUploadTestActivity::class.java, Intent(app, HorusUploadTestActivity::class.java))
        val activity = screen.get()
        activity.findViewById<Button>(R.id.choosePictureButton).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // The request code comes from the screen's own getter, so the test follows the screen if
        // the code changes.
        assertEquals(HorusUploadTestActivity.getPermissionRequestCode(), asked.requestCode)
        // Grants every permission the screen asked for. The result array passed below holds two
        // grants, one for each of the two permissions this screen is expected to request.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))

        // Keeps only the recognition report lines, which contain " with score ".
        fun reports() = ShadowLog.getLogsForTag("HorusUploadActivity").map { it.msg }.filter { " with score " in it }
        // Request code 114 is the picker for recognition. photo(0) gives the best-match answer.
        pick(activity, 114, photo(0))
        TestApp.waitFor { reports().size == 1 }
        // The regex must match the whole line, spelling "treshold" as the screen logs it.
        // groupValues holds the full match, then name, score and threshold, and the `!!` fails the
        // test if the format differs.
        val best = Regex("(.+) with score ([0-9.]+) \\| while treshold is ([0-9.]+)").matchEntire(reports()[0])!!.groupValues
        assertTrue(TestApp.backend.companies.any { it.name == best[1] })
        // A best match reports a company the backend knows and a score at or above the threshold.
        assertTrue(best[2].toDouble() >= best[3].toDouble())
        activity.findViewById<Button>(R.id.choosePictureButton).performClick()
        pick(activity, 114, photo(2))
        TestApp.waitFor { reports().size == 2 }
        // When nothing matches, name and score are logged as null and the threshold reads 6.0.
        assertEquals("null with score null | while treshold is 6.0", reports()[1])

        // Camera: the photo goes to the FileProvider file; the screen shows it and its processed copy.
        activity.findViewById<Button>(R.id.takePictureButton).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera intent carries its output file as an EXTRA_OUTPUT Uri. The test acts as the
        // camera app and writes photo(1) bytes to the file named by the Uri's last segment in the
        // app's external Pictures directory.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        assertEquals("images", output.pathSegments[0]) // the FileProvider path of Pictures
        File(pictures, output.lastPathSegment!!).writeBytes(photo(1).readBytes())
        // The result has no data intent, as a camera returns when EXTRA_OUTPUT was given. The
        // screen must read the file itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The processed_ copy already exists when the result returns, while showing both images
        // waits on delayed work. That is why the main Looper is then idled for one second.
        assertEquals(1, pictures.listFiles()!!.count { it.name.startsWith("processed_") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestApp.waitFor { listOf(R.id.photoImageView, R.id.processedPhotoImageView).all { activity.findViewById<ImageView>(it).drawable != null } }

        // The unsubscribe upload names address 761233 of the developer's account: the stand-in gets that id next.
        BackendStandIn::class.java.getDeclaredField("nextId").apply { isAccessible = true }.setInt(TestApp.backend, 761232)
        assertEquals(761233, AddressAPI().createAddress(AddressRequest(null, "1 Example Av", null, "New York", "NY", "10001", "Jane Sample"))
            .blockingFirst().address.addressID)
        activity.findViewById<Button>(R.id.unsubscribePictureButton).performClick()
        // Request code 116 is the picker for unsubscribing. photo(0) makes recognition find a
        // company.
        pick(activity, 116, photo(0))
        TestApp.waitFor { TestApp.backend.unsubscribesOf(email).isNotEmpty() }
        // The user's poll must return exactly one unsubscribe, carrying the mailer name
        // recognition chose.
        val polled = UserAPI().getPolls().blockingFirst().user!!.unsubscribes!!
        assertEquals(listOf("Examplesoft"), polled.map { it.mailerName })

        // Closed within the second after a photo: its delayed image loads don't run on the destroyed screen.
        activity.findViewById<Button>(R.id.takePictureButton).performClick()
        val again = shadowOf(activity).nextStartedActivityForResult
        File(pictures, again.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(photo(1).readBytes())
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        // This step has no assertion. It passes as long as idling the Looper after destroy()
        // throws nothing.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun pushServiceIsRegisteredHandlesMessagesAndHandsNewTokensToAppsFlyer() {
        // The app is in the background, so a notification message gets Firebase's default display.
        val background = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
            .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }
        // Giving the app's own process IMPORTANCE_CACHED makes it look backgrounded to Firebase.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        // Checks the manifest: exactly one service in this package handles MESSAGING_EVENT, and it
        // is PKFirebaseInstanceIDService.
        val resolved = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(listOf(PKFirebaseInstanceIDService::class.java.name), resolved.map { it.serviceInfo.name })

        // Firebase's processor (what its c2dm receiver calls) queues the intent and starts the service the
        // manifest resolves for MESSAGING_EVENT; the service then runs it as the system would.
        fun deliver(intent: Intent) {
            // The processor only starts the service. The test then waits for that start, builds
            // the service from the recorded intent and runs create and startCommand (flags 0,
            // start id 1) by hand.
            FcmBroadcastProcessor(app).process(intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
            TestApp.waitFor { shadowOf(app).peekNextStartedService() != null }
            Robolectric.buildService(PKFirebaseInstanceIDService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
        }
        // The gcm.n.* extras make this a notification message with a title and body. Together with
        // the background process this leads to a posted notification.
        deliver(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m-1")
            .putExtra("from", "1234567890").putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "PaperKarma").putExtra("gcm.n.body", "Your request was sent"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        TestApp.waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals("Your request was sent", shadowOf(notifications.allNotifications[0]).contentText)

        // A NEW_TOKEN intent with a token extra. The service passes it to AppsFlyer, whose
        // uninstallToken must then hold the same value.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-42"))
        TestApp.waitFor { AppsFlyerLib.getInstance().uninstallToken == "fcm-token-42" }
    }
}
