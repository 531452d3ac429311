/*
 * Drives the subscription paths through real screens under Robolectric. TestApp.setPlan changes a
 * user's plan on the test backend. A fetchStatus call, or a Play listener event injected through
 * BillingManager.onPurchasesUpdated, makes the app fetch that plan and store it in PKPrefs.
 * UnlockFeatureManager and the screens then read what was stored. Billing is unavailable in these
 * runs, so purchase launches are dropped and purchases arrive only as injected events. setUp
 * resets the app state before each test, and tearDown removes any IO scheduler override.
 */
package com.quarivel.paperkarma

import android.app.Dialog
import apptentive.com.android.feedback.Apptentive
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.quarivel.paperkarma.backend.BackendStandIn
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.home.MandatoryUpdateActivity
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.request.SubscriptionUpdateRequest
import com.quarivel.paperkarma.model.ui.HorusState
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.selectcompanymanual.SelectCompanyManualActivity
import com.quarivel.paperkarma.service.subscriptions.SubscriptionService
import com.quarivel.paperkarma.subscriptions.AboutSubscriptionsActivity
import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.subscriptions.BillingManager
import com.quarivel.paperkarma.util.subscriptions.Security
import com.quarivel.paperkarma.util.subscriptions.SubscriptionsHelper
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager.SubscriptionState
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Date

/** The subscriptions screen, the status from the backend, the purchase path and the gates. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest {
    /**
     * These are getters, not stored values: each read is taken from the current time, so a plan
     * set with days30 is active and one set with yesterday is expired whenever it is checked.
     */
    private val days30 get() = Date(System.currentTimeMillis() + 30L * 86_400_000L)
    private val yesterday get() = Date(System.currentTimeMillis() - 86_400_000L)
    /**
     * The monthly V2 id serves as the backend plan in most of the tests.
     */
    private val monthly = Constants.monthlySubscriptionV2ProductId
    /**
     * A getter on TestApp.backend, which starts the backend on its first use.
     */
    private val backend get() = TestApp.backend

    @Before fun setUp() = TestApp.reset()

    /**
     * One test routes IO work onto the trampoline scheduler. Clearing the handler after every test
     * keeps that setting out of the next test.
     */
    @After fun tearDown() = RxJavaPlugins.setIoSchedulerHandler(null)

    /**
     * setup() takes the screen through create, start and resume, so it is visible and has started
     * its first load.
     */
    private fun openSubscriptions(): ActivityController<SubscriptionsActivity> =
        Robolectric.buildActivity(SubscriptionsActivity::class.java).setup()

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun SubscriptionsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun SubscriptionsActivity.planName() = findViewById<TextView>(R.id.active_product_state_name).text.toString()
    private fun SubscriptionsActivity.buyEnabled() = findViewById<View>(R.id.buyYearlySubscriptionView).isEnabled

    /**
     * Blocks until the first status arrives. The app stores it in PKPrefs, and the
     * UnlockFeatureManager checks that follow depend on that stored status.
     */
    private fun fetchStatus() = SubscriptionService().fetchStatus().blockingFirst()

    /** Play's listener answer for a flow: OK with these purchases. */
    private fun playReports(vararg purchases: Purchase) = BillingManager.getInstance().onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), purchases.toList())

    /**
     * The token is also placed in the orderId, so two purchases built here differ in both fields.
     * purchaseState 0 and acknowledged false are fixed.
     */
    private fun purchaseJson(productId: String, token: String) =
        """{"orderId":"GPA.1-$token","packageName":"com.quarivel.paperkarma","productId":"$productId",""" +
            """"purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"$token","acknowledged":false}"""

    /**
     * Stores a request in the local database with the given id and state. The free-trial count is
     * derived from these rows.
     */
    private fun saveUnsubscribe(id: Int, state: String) = UnsubscribeRepository().saveUnsubscribe(PKUnsubscribe(id, null, state,
        "http://x/p.jpg", null, "http://x/t.jpg", null, "Mailer $id", null, null, Date(), Date(), null, false, null, null,
        null, null, null, null, null, null, false))

    /**
     * ShadowDialog keeps every dialog shown during the test, so this count of "Important" dialogs
     * grows across Home launches instead of resetting.
     */
    private fun importantDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<Dialog>()
        .count { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Important" }

    @Test
    fun subscriptionsScreenFromHomeShowsPlanAndOffersAndBuyingBuysNothingWithoutBilling() {
        TestApp.signIn("plans@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The menu tap only records the intent. The next line reads it, and the screen is then
        // built from that same intent.
        shadowOf(home.get()).clickMenuItem(R.id.action_subscriptions)
        val intent = shadowOf(home.get()).nextStartedActivity
        assertEquals(SubscriptionsActivity::class.java.name, intent.component!!.className)
        // Home is paused and stopped before the new screen opens, in the order Android uses when
        // one activity starts another.
        home.pause().stop()
        val screen = Robolectric.buildActivity(SubscriptionsActivity::class.java, intent).setup()
        val a = screen.get()
        // No plan: the free plan with its trials, and all four offers.
        assertEquals("Free", a.planName())
        // With no requests stored, the free plan shows all 4 trials left.
        assertEquals("4 left", a.findViewById<TextView>(R.id.active_product_state_price).text.toString())
        assertFalse(a.shown(R.id.noSubscriptionView))
        for (id in listOf(R.id.buyMonthlySubscriptionView, R.id.buySixMonthsSubscriptionView,
                R.id.buyYearlySubscriptionView, R.id.buyLifetimeSubscriptionView)) assertTrue(a.shown(id))
        // Billing is unavailable: a tap is taken (the setup answered), the launch is dropped, nothing is bought.
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, BillingManager.getInstance().lastResponseCode)
        // Both taps, monthly and lifetime, must come to nothing: no flow, no dialog, no stored
        // product id and no plan on the backend.
        a.findViewById<View>(R.id.buyMonthlySubscriptionView).performClick()
        a.findViewById<View>(R.id.buyLifetimeSubscriptionView).performClick()
        // An always-true condition makes waitFor skip its loop and drain the main looper once, so
        // work posted by the taps runs before the checks.
        TestApp.waitFor { true }
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("", PKPrefs.getProductId())
        assertEquals("", PKPrefs.getLifetimeProductId())
        assertNull(backend.findUser("plans@example.com")!!.subscription.productId)
        // After a tap, the offers stay disabled until the screen is drawn again.
        assertFalse(a.buyEnabled())
        // About opens the about screen; coming back redraws the screen with the offers enabled again.
        shadowOf(a).clickMenuItem(R.id.action_about)
        assertEquals(AboutSubscriptionsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Pausing and resuming redraws the screen, and the redraw enables the offers again.
        screen.pause().resume()
        assertTrue(a.buyEnabled())
        assertEquals(SubscriptionState.FreeTrialsLeft, UnlockFeatureManager.getSubscriptionState())
        screen.pause().stop().destroy()
    }

    @Test
    fun statusFromBackendIsFetchedByHomeAndBySubscriptionsScreenOnBillingEvents() {
        val email = "status@example.com"
        TestApp.signIn(email)
        // The plan is set before Home opens, so Home's own status fetch at start returns the
        // monthly plan.
        TestApp.setPlan(email, monthly, days30)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Home fetches in the background. A stored product id shows that the fetch has finished
        // and been saved.
        TestApp.waitFor { PKPrefs.getSubscriptionStatus()?.subscriptionProductId != null }
        assertEquals(SubscriptionState.ActiveSubscription, UnlockFeatureManager.getSubscriptionState())
        assertEquals(Constants.monthlySubscriptionV2ProductId, UnlockFeatureManager.getActiveProductId())
        home.pause().stop().destroy()

        val screen = openSubscriptions()
        val a = screen.get()
        assertEquals(a.getString(R.string.active_products__monthly), a.planName())
        assertFalse(a.shown(R.id.buyMonthlySubscriptionView))
        // The subscription expires on the backend (the free requests are used up); Play's listener reports (no
        // purchases), the event reaches the visible screen, which fetches the status, stores it and redraws: no plan.
        (1..4).forEach { saveUnsubscribe(it, "success") }
        TestApp.setPlan(email, monthly, yesterday)
        // An OK result with no purchases is enough: the event reaches the visible screen, which
        // fetches the status again.
        playReports()
        TestApp.waitFor { a.shown(R.id.noSubscriptionView) }
        assertEquals(true, PKPrefs.getSubscriptionStatus()?.expired)
        assertFalse(a.shown(R.id.activeSubscriptionView))
        assertTrue(a.shown(R.id.buyMonthlySubscriptionView))
        // Lifetime: its plan, and no offers.
        TestApp.setPlan(email, monthly, yesterday, lifetime = true)
        playReports()
        TestApp.waitFor { a.planName() == a.getString(R.string.active_products__lifetime_plan) }
        for (id in listOf(R.id.buyMonthlySubscriptionView, R.id.buySixMonthsSubscriptionView,
                R.id.buyYearlySubscriptionView, R.id.buyLifetimeSubscriptionView)) assertFalse(a.shown(id))
        screen.pause().stop().destroy()
    }

    @Test
    fun twoActiveProductsWarningShowsOncePerLaunchAndThreeTimesAtMost() {
        val email = "both@example.com"
        TestApp.signIn(email)
        // Home's status call completes before the next step.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        TestApp.setPlan(email, monthly, days30)
        // Each call is one full visit to Home: open, drain the looper, then pause, stop and
        // destroy.
        fun launchHome() = Robolectric.buildActivity(HomeActivity::class.java).setup().also { TestApp.waitFor { true } }.pause().stop().destroy()
        // An active subscription alone (no lifetime id, or an empty one), or a cancelled one beside lifetime: no warning.
        AppConfig.notShownThisAppLaunch = true
        launchHome()
        // A lifetime id that is an empty string, not null, still counts as having no lifetime
        // product.
        TestApp.backend.findUser(email)!!.subscription = BackendStandIn.Subscription(monthly, days30, lifetimeProductId = "")
        launchHome()
        // A cancelled subscription beside lifetime does not count as two active products.
        TestApp.setPlan(email, monthly, days30, cancelled = true, lifetime = true)
        launchHome()
        assertEquals(0, importantDialogs())
        TestApp.setPlan(email, monthly, days30, lifetime = true)
        val shown = mutableListOf<Int>()
        // Five launches with two Home visits each. The second visit in a launch adds nothing, and
        // after three dialogs the stored count stops any more.
        for (launch in 1..5) {
            AppConfig.notShownThisAppLaunch = true  // a new app launch
            launchHome()
            launchHome()  // Home again in the same launch
            shown.add(importantDialogs())
        }
        // The counts are cumulative: one new dialog in each of the first three launches, none
        // after that.
        assertEquals(listOf(1, 2, 3, 3, 3), shown)
        assertEquals(3, PKPrefs.getDoubleSubscriptionDialogShownCount())
    }

    @Test
    fun purchaseWithBadSignatureIsRefusedAndReceiptStepPostsToBackend() {
        val email = "buyer@example.com"
        val user = TestApp.signIn(email)
        val screen = openSubscriptions()
        // Signed with a key that is not the app's: Security accepts it for that key only.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val json = purchaseJson(Constants.monthlySubscriptionV2ProductId, "token-1")
        val signature = Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA")
            .apply { initSign(keys.private); update(json.toByteArray()) }.sign())
        // Security accepts this pair under the test's key, so the refusal that follows can only
        // come from the key the app verifies with.
        assertTrue(Security.verifyPurchase(Base64.getEncoder().encodeToString(keys.public.encoded), json, signature))
        assertFalse(Security.verifyPurchase(Base64.getEncoder().encodeToString(keys.public.encoded), json.replace("token-1", "token-9"), signature))
        // Play reports it (and one with a broken signature) through BillingManager's listener: both are refused.
        playReports(Purchase(json, signature), Purchase(purchaseJson(Constants.lifetimeProductId, "token-2"), "not-a-signature"))
        // The event still leads to a status fetch, so a stored status shows that the event has
        // been handled.
        TestApp.waitFor { PKPrefs.getSubscriptionStatus() != null }
        // Neither product id is stored, the plan stays free, and the backend records no purchase.
        assertEquals("", PKPrefs.getProductId())
        assertEquals("", PKPrefs.getLifetimeProductId())
        assertEquals(SubscriptionState.FreeTrialsLeft, UnlockFeatureManager.getSubscriptionState())
        assertEquals("Free", screen.get().planName())
        assertNull(backend.findUser(email)!!.subscription.productId)
        screen.pause().stop().destroy()
        // The step after an accepted purchase: the receipt goes to POST subscriptionservice/client as the code sends it.
        // With no store to verify it against, the stand-in refuses it: the app takes the error and the plan stays free.
        val yearly = Constants.yearlySubscriptionV2ProductId
        // Events recorded earlier are skipped, so the wait below sees only what this update
        // causes.
        val events = Apptentive.engagedEvents.size
        // sendUpdate posts the receipt directly, skipping the purchase flow and its signature
        // check.
        SubscriptionService().sendUpdate(SubscriptionUpdateRequest("token-3", user.userID, "ad-id", "af-id", yearly,
            SubscriptionsHelper.priceForProduct(yearly)))
        // The app reports a backend refusal as this Apptentive event, so the event's arrival shows
        // the error path has run.
        TestApp.waitFor { Apptentive.engagedEvents.drop(events).any { it.first == "Subscription Error From Our Backend API" } }
        // Every field goes out as a string, including the numeric userId and the price, which is
        // 2499 for the yearly product.
        assertEquals(mapOf("receipt" to "token-3", "userId" to user.userID.toString(), "platform" to "Android", "advertisingId" to "ad-id",
            "appsFlyerId" to "af-id", "productId" to yearly, "price" to "2499"), backend.receipts.last())
        // The refused receipt left the backend with no plan for this user.
        assertNull(fetchStatus().subscriptionProductId)
        assertEquals(SubscriptionState.FreeTrialsLeft, UnlockFeatureManager.getSubscriptionState())
    }

    @Test
    fun buyTapsOfPlanHoldersFollowTheProductTail() {
        val email = "holder@example.com"
        TestApp.signIn(email)
        // A Play product this version doesn't know: the update screen.
        PKPrefs.setProductId("com.quarivel.paperkarma.autorenew.v3.week")
        var screen = openSubscriptions()
        // This check reads the stored Play product id; the backend holds no plan here.
        assertTrue(UnlockFeatureManager.isOutsideTrialProducts())
        // The active-plan panel stays hidden for a product the app doesn't know.
        assertFalse(screen.get().shown(R.id.activeSubscriptionView))
        screen.get().findViewById<View>(R.id.buyYearlySubscriptionView).performClick()
        assertEquals(MandatoryUpdateActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)
        screen.pause().stop().destroy()
        // A known Play product (the period is its tail): a plan switch, dropped here as billing is unavailable.
        PKPrefs.setProductId(Constants.monthlySubscriptionProductId)
        screen = openSubscriptions()
        assertFalse(UnlockFeatureManager.isOutsideTrialProducts())
        screen.get().findViewById<View>(R.id.buyYearlySubscriptionView).performClick()
        assertNull(shadowOf(screen.get()).nextStartedActivity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        screen.pause().stop().destroy()
        // A monthly plan bought elsewhere (no Play product of ours): the "Attention!" dialog, offers enabled again.
        PKPrefs.clearProductId()
        TestApp.setPlan(email, "com.quarivel.paperkarma.web.month", days30)
        // The status is fetched before the screen opens, so the screen starts from the stored web
        // plan.
        fetchStatus()
        screen = openSubscriptions()
        screen.get().findViewById<View>(R.id.buyYearlySubscriptionView).performClick()
        assertEquals("Attention!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Unlike the dropped launch above, the dialog path enables the offers again right away.
        assertTrue(screen.get().buyEnabled())
        screen.pause().stop().destroy()
    }

    /** Company search with a name it doesn't find, then "Save": true if the premium gate lets it through. */
    private fun premiumSearchOpens(): Boolean {
        // The NoResults flow opens the manual company search.
        val screen = Robolectric.buildActivity(SelectCompanyManualActivity::class.java, SelectCompanyManualActivity.createIntent(
            RuntimeEnvironment.getApplication(), HorusState(HorusState.Flow.NoResults, null))).setup()
        val a = screen.get()
        // Expanding the item creates its SearchView. The looper is then drained so the view is
        // ready for a query.
        val search = shadowOf(a).optionsMenu.findItem(R.id.search).apply { expandActionView() }
        TestApp.waitFor { true }
        (search.actionView as SearchView).setQuery("Nowhere Mailer", false)
        // The Save button is pressed only after the search reports no result.
        TestApp.waitFor { a.findViewById<View>(R.id.noResultLayout)?.visibility == View.VISIBLE }
        a.findViewById<View>(R.id.saveButton).performClick()
        // A screen that is finishing after Save was let through. One that stays was refused and
        // must show the premium-feature Snackbar.
        val open = a.isFinishing
        if (!open) TestApp.waitFor { a.findViewById<TextView>(R.id.snackbar_text)?.text == a.getString(R.string.premium_feature_message) }
        screen.pause().stop().destroy()
        return open
    }

    @Test
    fun unlockFeatureManagerBranchesFollowBackendStateAndTrialCount() {
        val email = "gates@example.com"
        TestApp.signIn(email)
        // No subscription: trials left by the count of non-failed requests.
        fetchStatus()
        assertEquals(SubscriptionState.FreeTrialsLeft, UnlockFeatureManager.getSubscriptionState())
        // With no requests stored, all 4 trials are left.
        assertEquals(4L, UnlockFeatureManager.getFreeTrialDaysLeft())
        assertFalse(UnlockFeatureManager.isOutsideTrialProducts())
        assertFalse(premiumSearchOpens())
        // Success, pending, failure, success: three are not failed, so 4 - 3 leaves 1 trial.
        saveUnsubscribe(1, "success"); saveUnsubscribe(2, "pending"); saveUnsubscribe(3, "failure"); saveUnsubscribe(4, "success")
        assertEquals(1L, UnlockFeatureManager.getFreeTrialDaysLeft())
        assertEquals(SubscriptionState.FreeTrialsLeft, UnlockFeatureManager.getSubscriptionState())
        // A fourth non-failed request brings the count to 0, and the state becomes FreeExpired.
        saveUnsubscribe(5, "pending")
        assertEquals(SubscriptionState.FreeExpired, UnlockFeatureManager.getSubscriptionState())
        // Active monthly: unlocked, but the premium search stays closed to monthly plans.
        TestApp.setPlan(email, monthly, days30)
        fetchStatus()
        assertEquals(SubscriptionState.ActiveSubscription, UnlockFeatureManager.getSubscriptionState())
        assertTrue(UnlockFeatureManager.isLowTierPlan())
        // Monthly is the low tier, and the premium search stays shut for it.
        assertFalse(premiumSearchOpens())
        // Active six-month and yearly: the premium search opens.
        TestApp.setPlan(email, Constants.sixMonthSubscriptionV2ProductId, days30)
        fetchStatus()
        assertTrue(UnlockFeatureManager.isMidTierPlan())
        assertTrue(premiumSearchOpens())
        // The older yearly id is still the high tier and still inside the known products.
        TestApp.setPlan(email, Constants.yearlySubscriptionProductId, days30)
        fetchStatus()
        assertTrue(UnlockFeatureManager.isHighTierPlan())
        assertFalse(UnlockFeatureManager.isOutsideTrialProducts())
        // Expired: locked again (the trials are used up).
        TestApp.setPlan(email, monthly, yesterday)
        fetchStatus()
        assertEquals(SubscriptionState.FreeExpired, UnlockFeatureManager.getSubscriptionState())
        assertNull(UnlockFeatureManager.getActiveProductId())
        // Lifetime: unlocked, premium search open.
        TestApp.setPlan(email, monthly, yesterday, lifetime = true)
        fetchStatus()
        assertEquals(SubscriptionState.Lifetime, UnlockFeatureManager.getSubscriptionState())
        assertTrue(premiumSearchOpens())
        // Every Play product id of ours ends in a known period; another tail is outside them.
        TestApp.setPlan(email, null)
        fetchStatus()
        for (id in listOf(Constants.monthlySubscriptionProductId, Constants.monthlySubscriptionV2ProductId,
                Constants.sixMonthSubscriptionProductId, Constants.sixMonthSubscriptionV2ProductId,
                Constants.yearlySubscriptionProductId, Constants.yearlySubscriptionV2ProductId)) {
            PKPrefs.setProductId(id)
            // The id is the assert message, so a failure names the product.
            assertFalse(id, UnlockFeatureManager.isOutsideTrialProducts())
        }
        // A weekly tail is none of the known periods.
        PKPrefs.setProductId("com.quarivel.paperkarma.autorenew.v3.week")
        assertTrue(UnlockFeatureManager.isOutsideTrialProducts())
    }
}
