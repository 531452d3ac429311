/*
 * Drives the account screens end to end under Robolectric. Each test launches the app's launcher
 * activity, walks onboarding to the register or login screen, types into the forms and clicks. It
 * then checks the dialogs, the started intents, the token through APIUtils, the stored user
 * through UserRepository and the users kept by TestApp.backend. launch and next build each screen
 * from the intent the previous screen started, so the tests follow the app's own navigation.
 * Backend answers arrive asynchronously, so tests wait with TestApp.waitFor on a started activity,
 * a dialog or the loading layout before asserting.
 */
package com.quarivel.paperkarma

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.quarivel.paperkarma.api.AddressAPI
import com.quarivel.paperkarma.api.UnsubscribeAPI
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.login.LoginActivity
import com.quarivel.paperkarma.loginreset.LoginResetActivity
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.onboarding.fragment.PageFourFragment
import com.quarivel.paperkarma.onboarding.fragment.PageOneFragment
import com.quarivel.paperkarma.onboarding.fragment.PageThreeFragment
import com.quarivel.paperkarma.onboarding.fragment.PageTwoFragment
import com.quarivel.paperkarma.profileV2.ProfileV2Activity
import com.quarivel.paperkarma.register.RegisterActivity
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.settings.SettingsActivity
import com.quarivel.paperkarma.util.PKPrefs
import io.realm.Realm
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
class AccountJobsTest {

    /**
     * Runs before every test, so each test begins from the state TestApp.reset sets up and not
     * from what the previous test left.
     */
    @Before
    fun setUp() = TestApp.reset()

    /**
     * This is a getter, so each use returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts whichever activity the manifest marks as launcher, as a tap on the app icon would;
     * after reset, the first test expects OnboardingActivity.
     */
    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist when it is returned.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className)
            .asSubclass(Activity::class.java), intent).setup().get()
    }

    /** Builds the activity [from] started last, checking it is a [type]. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent from the queue, so each start is read once;
        // callers that must leave the intent for next() use peekNextStartedActivity.
        val intent = shadowOf(from).nextStartedActivity
        // Comparing class names fails with a readable message when the app started a different
        // screen.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * performClick runs the listener synchronously, but work sent to the backend finishes later,
     * which is why clicks are followed by waitFor.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The message of the dialog shown last, null when none is showing. */
    private fun dialogMessage(): String? = (ShadowDialog.getLatestDialog() as AlertDialog?)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Needed between attempts: dialogMessage reads the latest dialog, and once that dialog is
     * dismissed it returns null until another one shows.
     */
    private fun dismissDialog() = ShadowDialog.getLatestDialog()?.dismiss()

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog or the cast
     * throws.
     */
    private fun clickOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the button's handler posted to the main thread, such as finishing or starting
        // an activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds page index 0 to 3 by its exact fragment class, so the class order in this list must
     * match the pager; first throws NoSuchElementException if that page's fragment does not exist
     * yet.
     */
    private fun onboardingPage(activity: Activity, index: Int) = (activity as FragmentActivity).supportFragmentManager
        .fragments.first { it.javaClass == listOf(PageOneFragment::class.java, PageTwoFragment::class.java,
            PageThreeFragment::class.java, PageFourFragment::class.java)[index] }

    @Test
    fun onboardingPagesSkipTermsAndPrivacy() {
        val activity = launch() as OnboardingActivity
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        for (page in 0..2) {
            assertEquals(page, pager.currentItem)
            // Each pass asserts the current page and then presses that page's Next button, so
            // three presses move the pager from 0 to 3.
            onboardingPage(activity, page).requireView().findViewById<View>(R.id.nextButton).performClick()
        }
        assertEquals(3, pager.currentItem)

        // A second, fresh onboarding activity, so skip is tried from page 0 and not from where the
        // loop ended.
        val skipped = launch()
        skipped.click(R.id.skipButton)
        assertEquals(3, skipped.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // INVISIBLE rather than GONE, so the skip button keeps its space in the layout on the last
        // page.
        assertEquals(View.INVISIBLE, skipped.findViewById<View>(R.id.skipButton).visibility)
        val four = onboardingPage(skipped, 3) as PageFourFragment
        assertEquals(app.getString(R.string.page_four_welcome_title),
            four.requireView().findViewById<TextView>(R.id.welcomeTitleText).text.toString())
        assertEquals(app.getString(R.string.page_four_welcome_description),
            four.requireView().findViewById<TextView>(R.id.welcomeDescriptionText).text.toString())

        // Each link button must start an ACTION_VIEW intent whose data is exactly the URL paired
        // with it, query string included.
        for ((button, url) in listOf(R.id.termsButton to "https://www.mailstop.example/tos?inapp=true",
                R.id.privacyButton to "https://www.mailstop.example/privacy?inapp=true")) {
            four.requireView().findViewById<View>(button).performClick()
            // Taking the intent off the queue leaves the next pass with only the intent of its own
            // button.
            val intent = shadowOf(skipped).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    /**
     * Launches, skips to page four and presses its register button; next() then checks that
     * RegisterActivity was started and builds it.
     */
    private fun openRegister(): RegisterActivity {
        val onboarding = launch()
        onboarding.click(R.id.skipButton)
        onboardingPage(onboarding, 3).requireView().findViewById<View>(R.id.registerButton).performClick()
        return next(onboarding, RegisterActivity::class.java)
    }

    private fun RegisterActivity.fill(name: String, email: String, password: String, repeat: String) {
        type(R.id.edit_fullname, name); type(R.id.edit_email, email)
        type(R.id.edit_password, password); type(R.id.edit_repeat_password, repeat)
    }

    /**
     * A valid sign-up must create the user on the backend, store a token and the user, open Home
     * without an error dialog and finish the register screen.
     */
    @Test
    fun signUpCreatesTheUserAndOpensHomeForHim() {
        val register = openRegister()
        register.fill("Ada Lovelace", "ada@example.org", "engine-1843", "engine-1843")
        register.click(R.id.button_submit)
        // peek waits for the Home intent without removing it, because next() below reads it.
        TestApp.waitFor { shadowOf(register).peekNextStartedActivity() != null }

        val user = TestApp.backend.findUser("ada@example.org")!!
        assertEquals("Ada Lovelace", user.name)
        assertTrue(APIUtils.hasAuthToken())
        val home = next(register, HomeActivity::class.java)
        // The loading layout leaving VISIBLE means Home's first load has ended; the null dialog
        // check then tells success from failure.
        TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility != View.VISIBLE }
        assertNull(dialogMessage())
        assertEquals("ada@example.org", UserRepository().loadUser()!!.email)
        assertTrue(register.isFinishing)
    }

    @Test
    fun signUpRefusesIncompleteOrWrongInputAndAKnownEmail() {
        val register = openRegister()
        val full = listOf("Bob Stone", "bob@example.org", "pass-word", "pass-word")
        // Six refused inputs: four copies of the valid form, each with one field blanked (i = 2
        // blanks the password), then an email with no dot after the at sign, then a repeat that
        // differs by one letter.
        val bad = (0..3).map { i -> full.toMutableList().also { it[i] = "" } } +
            listOf(listOf("Bob Stone", "bob@example", "pass-word", "pass-word"),
                listOf("Bob Stone", "bob@example.org", "pass-word", "pass-wort"))
        for (input in bad) {
            register.fill(input[0], input[1], input[2], input[3])
            register.click(R.id.button_submit)
            // Each input is refused on the device with a dialog whose message is empty; "" proves
            // that a dialog is showing, where null would mean none.
            assertEquals("", dialogMessage())
            dismissDialog()
            // The loading layout is still GONE, and the findUser checks after the loop confirm
            // that nothing reached the backend.
            assertEquals(View.GONE, register.findViewById<View>(R.id.layout_loading).visibility)
        }
        assertNull(TestApp.backend.findUser("bob@example.org"))
        assertNull(TestApp.backend.findUser("bob@example"))

        // The email now exists on the backend under another name, so the same valid form must be
        // refused by the server rather than on the device.
        TestApp.backend.addUser("Bob Older", "bob@example.org", "first-one")
        register.fill("Bob Stone", "bob@example.org", "pass-word", "pass-word")
        register.click(R.id.button_submit)
        TestApp.waitFor { dialogMessage() != null }
        assertEquals(app.getString(R.string.dialog_register_email_and_password), dialogMessage())
        // The refusal empties the password field, the existing account keeps its name, and no
        // token is stored.
        assertEquals("", register.findViewById<EditText>(R.id.edit_password).text.toString())
        assertEquals("Bob Older", TestApp.backend.findUser("bob@example.org")!!.name)
        assertFalse(APIUtils.hasAuthToken())
    }

    private fun openLogin(): LoginActivity {
        val onboarding = launch()
        onboarding.click(R.id.skipButton)
        onboardingPage(onboarding, 3).requireView().findViewById<View>(R.id.loginButton).performClick()
        return next(onboarding, LoginActivity::class.java)
    }

    @Test
    fun logInStoresTheUserAndHomeShowsHisRequests() {
        // Carol has one request on the backend, made through the app's APIs, then the device forgets her.
        TestApp.signIn("carol@example.org", "carol-pw", "Carol Jones")
        val address = AddressAPI().createAddress(AddressRequest(null, "1 Main St", null, "Austin", "TX", "78701", "Carol Jones"))
            .blockingFirst().address
        // Three arbitrary bytes are enough, because this photo is only uploaded and never checked.
        val photo = File.createTempFile("mail", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        UnsubscribeAPI().submitUnsubscribe(UnsubscribeUploadRequest(3103, "Cobalt Catalog Company", null, address.addressID, photo.path))
            .blockingFirst()
        // Together with reset, this means that what Home shows later has to come from the login
        // below and not from what signIn left on the device.
        PKPrefs.clearAllPrefs()
        TestApp.reset()

        val login = openLogin()
        login.type(R.id.emailEditText, "carol@example.org")
        login.type(R.id.passwordEditText, "carol-pw")
        login.click(R.id.loginButton)
        TestApp.waitFor { shadowOf(login).peekNextStartedActivity() != null }

        assertTrue(APIUtils.hasAuthToken())
        assertEquals("Carol Jones", UserRepository().loadUser()!!.name)
        val home = next(login, HomeActivity::class.java)
        val recycler = home.findViewById<RecyclerView>(R.id.recycler)
        TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility != View.VISIBLE }
        // TestApp.texts collects the texts of the list rows, and the uploaded mailer name must be
        // among them.
        assertTrue(TestApp.texts(recycler).contains("Cobalt Catalog Company"))
    }

    @Test
    fun logInRefusesMissingOrMalformedInputAndAWrongPassword() {
        TestApp.backend.addUser("Dan Brown", "dan@example.org", "right-pw")
        val login = openLogin()
        // Three refusals made on the device, each with its own message: missing email, missing
        // password, and an email without an at sign.
        for ((email, password, message) in listOf(
                Triple("", "right-pw", R.string.dialog_login_email_missing),
                Triple("dan@example.org", "", R.string.dialog_login_password_missing),
                Triple("dan.example.org", "right-pw", R.string.dialog_login_email_format))) {
            login.type(R.id.emailEditText, email)
            login.type(R.id.passwordEditText, password)
            login.click(R.id.loginButton)
            assertEquals(app.getString(message), dialogMessage())
            dismissDialog()
            // The login button is enabled again after each refusal, so the input can be corrected
            // and sent again.
            assertTrue(login.findViewById<View>(R.id.loginButton).isEnabled)
        }

        login.type(R.id.emailEditText, "dan@example.org")
        login.type(R.id.passwordEditText, "wrong-pw")
        login.click(R.id.loginButton)
        TestApp.waitFor { dialogMessage() != null }
        assertEquals(app.getString(R.string.dialog_login_request_email_password_error), dialogMessage())
        assertTrue(login.findViewById<View>(R.id.loginButton).isEnabled)
        assertFalse(APIUtils.hasAuthToken())
        // No activity was started at all, so a refused login never reaches Home.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun forgotPasswordShowsTheBackendsMessage() {
        TestApp.backend.addUser("Eve Adams", "eve@example.org", "eve-pw")
        val login = openLogin()
        login.click(R.id.resetPasswordButton)
        val reset = next(login, LoginResetActivity::class.java)

        // An empty or malformed email shows no dialog, leaves submit enabled and sends nothing, as
        // the resetRequests check after the loop confirms.
        for (email in listOf("", "eve@example")) {
            reset.type(R.id.emailEditText, email)
            reset.click(R.id.submitButton)
            assertNull(dialogMessage())
            assertTrue(reset.findViewById<View>(R.id.submitButton).isEnabled)
        }
        assertFalse(TestApp.backend.resetRequests.contains("eve@example.org"))

        reset.type(R.id.emailEditText, "eve@example.org")
        reset.click(R.id.submitButton)
        TestApp.waitFor { dialogMessage() != null }
        assertEquals("Instructions to reset your password were sent to eve@example.org.", dialogMessage())
        assertTrue(TestApp.backend.resetRequests.contains("eve@example.org"))
        clickOk()
        // Confirming the dialog closes the reset screen.
        assertTrue(reset.isFinishing)
    }

    /** [openRealms]: the Realm instances open before signing out, as many as after. */
    private fun assertSignedOutTo(from: Activity, openRealms: Int) {
        assertEquals(openRealms, Realm.openInstanceCount)
        assertFalse(APIUtils.hasAuthToken())
        // After sign-out, both the token and the stored user must be gone.
        assertNull(UserRepository().loadUser())
        val onboarding = shadowOf(from).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        // Only these two flags are masked out, so other flags may also be set; both must be
        // present so onboarding replaces the signed-in task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            onboarding.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(from.isFinishing)
        // A fresh launch after sign-out starts no further activity, so nothing left on the device
        // moves the user past onboarding.
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    /**
     * Reaches settings the way a user does, through Home, the profile menu item and the settings
     * button, and signs out there.
     */
    @Test
    fun signOutFromSettingsClearsEverythingAndShowsOnboarding() {
        TestApp.signIn("frank@example.org", name = "Frank Moss")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestApp.waitFor { home.findViewById<View>(R.id.layoutLoading).visibility != View.VISIBLE }
        shadowOf(home).clickMenuItem(R.id.action_profile)
        val profile = next(home, ProfileV2Activity::class.java)
        profile.click(R.id.settings_button)
        val settings = next(profile, SettingsActivity::class.java)
        // Counted just before the click, so only the Realm instances that sign-out opens or closes
        // affect the comparison.
        val open = Realm.openInstanceCount
        settings.click(R.id.signoutButton)
        assertSignedOutTo(settings, open)
    }

    /**
     * A token the backend does not know must make Home's first call fail, show the authentication
     * dialog, and sign out once that dialog is confirmed.
     */
    @Test
    fun unauthorisedCallShowsTheAuthDialogAndSignsOut() {
        TestApp.signIn("grace@example.org", name = "Grace Hall")
        // Replaces the token that signIn stored, while the stored user stays in place.
        PKPrefs.setAuthToken("a-token-the-backend-does-not-know")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        TestApp.waitFor { dialogMessage() != null }
        assertTrue(dialogMessage()!!.startsWith("Authentication error."))
        val open = Realm.openInstanceCount
        // Confirming the dialog triggers sign-out, which is why the count is taken before this
        // click.
        clickOk()
        assertSignedOutTo(home, open)
    }
}
