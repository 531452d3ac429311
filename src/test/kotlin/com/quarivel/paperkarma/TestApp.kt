package com.quarivel.paperkarma

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.quarivel.paperkarma.api.UserAPI
import com.quarivel.paperkarma.backend.BackendStandIn
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.model.request.LoginRequest
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.PKPrefs
import io.realm.Realm
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * What the tests of the app's jobs share: the backend stand-in, started once and set as the app's API host before
 * the app's first call, and helpers to wait for the app's background calls and to sign a user in.
 */
object TestApp {
    val backend: BackendStandIn by lazy {
        BackendStandIn().also { System.setProperty("paperkarma.api.url", it.start()) }
    }

    /**
     * Starts the backend stand-in if needed and clears what the previous test left in this process, as a new launch
     * would: the local database, the app's static state and FileProvider's cached folders (prefs and folders are new
     * per test).
     */
    fun reset() {
        backend
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.deleteAll() } }
        AppConfig.resetTryPaperKarmaStaticState()
        AppConfig.retake = false
        AppConfig.imageActionState = null
        AppConfig.originalImagePath = null
        AppConfig.notShownThisAppLaunch = true
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A Snackbar left current by an earlier test would hold back the next one: each test starts with none.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done] holds, while the app's background calls complete. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Texts under [v], in view order (the list rows, a Snackbar, ...). */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Sets a user's plan on the backend stand-in, which gives none itself: [productId] active or expired by
     * [expiresAt], [cancelled], and a [lifetime] purchase beside it. Only the tests set a paid plan.
     */
    fun setPlan(email: String, productId: String?, expiresAt: Date? = null, cancelled: Boolean = false, lifetime: Boolean = false) {
        backend.findUser(email)!!.subscription =
            BackendStandIn.Subscription(productId, expiresAt, cancelled, null, Constants.lifetimeProductId.takeIf { lifetime })
    }

    /** Creates a user on the backend, then logs in through the app's API and stores the result as LoginService does. */
    fun signIn(email: String, password: String = "secret-1", name: String = "Test User"): PKUser {
        backend.addUser(name, email, password)
        val user = UserAPI().login(LoginRequest(email, password)).blockingFirst().user
        PKPrefs.setAuthToken(user.accessToken)
        UserRepository().saveUser(user)
        return user
    }
}
