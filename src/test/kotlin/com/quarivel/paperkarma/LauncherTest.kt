/*
 * Launches the activity the manifest marks as the launcher under Robolectric and checks where it
 * leads. Both tests share launch(): with no stored token the launcher stays on onboarding and
 * starts nothing, and with a stored token it forwards to home.
 */
package com.quarivel.paperkarma

import android.app.Activity
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.onboarding.OnboardingActivity
import com.quarivel.paperkarma.util.PKPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * The class comes from the package manager's launch intent, so the test follows the manifest.
     * setup() runs the lifecycle through resume, so any forward is already recorded when this
     * returns.
     */
    private fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className)
            .asSubclass(Activity::class.java), intent).setup().get()
    }

    @Test
    fun launcherOpensOnboardingInTheManifestsApplication() {
        // Confirms Robolectric built the manifest's application class, so the launch runs after
        // the app's own startup.
        assertTrue(RuntimeEnvironment.getApplication() is PaperKarmaApplication)
        val activity = launch()
        assertTrue(activity is OnboardingActivity)
        // Null means onboarding opened no further screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun storedTokenOpensHome() {
        // The token is stored before launching so the launcher sees it as it starts.
        PKPrefs.setAuthToken("token-1")
        val next = shadowOf(launch()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
    }
}
