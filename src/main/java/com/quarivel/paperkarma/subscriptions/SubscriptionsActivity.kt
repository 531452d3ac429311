/*
 * Subscription plans screen: shows the user's current plan state and lets them buy or switch to a
 * monthly, six-month, yearly or lifetime plan through the shared BillingManager singleton.
 * onResume attaches this activity as the callback of the four buy views, registers the billing
 * view controller, hands itself to BillingManager, may re-query purchases, and then redraws.
 * onPause undoes each of these steps, so the two methods must stay paired. Every redraw reads
 * UnlockFeatureManager's subscription state and pushes it to the child views, which are looked up
 * through a small id-to-view cache.
 */
package com.quarivel.paperkarma.subscriptions

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.response.SubscriptionStatusResponse
import com.quarivel.paperkarma.model.ui.AppConfig
import com.quarivel.paperkarma.service.subscriptions.SubscriptionService
import com.quarivel.paperkarma.subscriptions.navigation.SubscriptionNavigation
import com.quarivel.paperkarma.subscriptions.tracking.SubscriptionsTracking
import com.quarivel.paperkarma.subscriptions.view.ActiveSubscriptionView
import com.quarivel.paperkarma.subscriptions.view.BuyLifetimeSubscriptionView
import com.quarivel.paperkarma.subscriptions.view.BuyMonthlySubscriptionView
import com.quarivel.paperkarma.subscriptions.view.BuySixMonthsSubscriptionView
import com.quarivel.paperkarma.subscriptions.view.BuyYearlySubscriptionView
import com.quarivel.paperkarma.subscriptions.view.NoSubscriptionView
import com.quarivel.paperkarma.subscriptions.view.SubscriptionsCallback
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.subscriptions.BillingManager
import com.quarivel.paperkarma.util.subscriptions.BillingViewController
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import com.quarivel.paperkarma.util.tracking.MixpanelAnalyticsHandler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class SubscriptionsActivity : AppCompatActivity(), SubscriptionsCallback {

    /**
     * Holds memoized findViewById results keyed by view id. getCachedView fills it lazily and
     * nothing clears it, which works because the content view is set only once, in onCreate.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Holds the status-fetch subscriptions from refreshSubscriptionStatus. onPause clears it
     * rather than disposing it, so the same container can be reused after the next onResume.
     */
    private val disposables = CompositeDisposable()
    private val tracking = SubscriptionsTracking()
    /**
     * Assigned in onCreate, before the first onResume calls reset on it. onPause disposes it and
     * onResume resets it, pairing up on every pause/resume cycle.
     */
    lateinit var subscriptionService: SubscriptionService
    private lateinit var navigation: SubscriptionNavigation
    private lateinit var billingViewController: BillingViewController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscriptions)
        navigation = SubscriptionNavigation(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Subscription Plans")
        // Must exist before onResume calls register on it.
        billingViewController = BillingViewController(this)
        // Binds the click handler once here; refreshUiState controls the button's visibility
        // afterwards.
        bindRestorePurchasesButton()
        initSubscriptionService()
        tracking.trackViewSubscriptionScreen()

        // Refresh subscription status from backend after visiting the Subscriptions tab
        AppConfig.refreshSubscriptionStatusFromBackendAfterVisitingSubscriptionScreen = true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_susbscriptions, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.action_about) {
            tracking.trackAboutSubscriptions()
            navigation.openAboutSubscriptions()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Detaches everything that onResume attached, all before super.onPause(). The four buy views
     * drop their callback, the billing view controller is unregistered, and BillingManager
     * releases this activity and pauses subscription handling.
     */
    override fun onPause() {
        // Clearing disposables disposes any pending refreshSubscriptionStatus request, so its
        // observer will not redraw the UI after the pause.
        subscriptionService.dispose()
        disposables.clear()
        (getCachedView(R.id.buyMonthlySubscriptionView) as BuyMonthlySubscriptionView).clearCallback()
        (getCachedView(R.id.buySixMonthsSubscriptionView) as BuySixMonthsSubscriptionView).clearCallback()
        (getCachedView(R.id.buyYearlySubscriptionView) as BuyYearlySubscriptionView).clearCallback()
        (getCachedView(R.id.buyLifetimeSubscriptionView) as BuyLifetimeSubscriptionView).clearCallback()
        billingViewController.unregister()
        BillingManager.getInstance().clearActivity()
        BillingManager.getInstance().pauseSubscriptions()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The steps mirror onPause: reset undoes dispose, the buy views get their callback back,
        // the controller re-registers, and BillingManager gets this activity again before
        // subscriptions resume.
        subscriptionService.reset()
        (getCachedView(R.id.buyMonthlySubscriptionView) as BuyMonthlySubscriptionView).setCallback(this)
        (getCachedView(R.id.buySixMonthsSubscriptionView) as BuySixMonthsSubscriptionView).setCallback(this)
        (getCachedView(R.id.buyYearlySubscriptionView) as BuyYearlySubscriptionView).setCallback(this)
        (getCachedView(R.id.buyLifetimeSubscriptionView) as BuyLifetimeSubscriptionView).setCallback(this)
        billingViewController.register()
        BillingManager.getInstance().setActivity(this)
        BillingManager.getInstance().resumeSubscriptions()
        // If either check fails, no purchase query is sent, and refreshUiState below still draws
        // the screen from UnlockFeatureManager's current state.
        if (BillingManager.getInstance().lastResponseCode == 0 && BillingManager.getInstance()
                .isSetupFinished
        ) {
            // Billing is set up and reported OK: query the purchases again
            restorePurchases()
        }
        refreshUiState()
    }

    /**
     * Returns the cached view, or looks it up and caches it. A null lookup is not stored, so an id
     * missing from the layout is searched again on every call, and the callers' non-null casts
     * then fail at runtime.
     */
    fun getCachedView(@IdRes id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * The handler refuses when UnlockFeatureManager reports the user is outside the trial
     * products, showing an upgrade-the-app dialog instead. Otherwise it queries purchases through
     * BillingManager.
     */
    private fun bindRestorePurchasesButton() {
        (getCachedView(R.id.restorePurchasesButton) as Button).setOnClickListener { view ->
            run {
                if (UnlockFeatureManager.isOutsideTrialProducts()) {
                    val dialog: AlertDialog.Builder = AlertDialog.Builder(
                        this@SubscriptionsActivity
                    )
                        .setTitle("Important!")
                        .setMessage("You are using a version of the app that can't handle the current type of subscription that you have.\n Please, upgrade the app to the latest version.")
                        .setPositiveButton(
                            android.R.string.ok
                        ) { dialog, which -> dialog.dismiss() }
                    dialog.show()
                } else {
                    setProcessing(true)
                    BillingManager.getInstance().queryPurchases2()
                }
            }
        }
    }

    private fun initSubscriptionService() {
        subscriptionService = SubscriptionService()
    }

    private fun setProcessing(processing: Boolean) {
    }

    /**
     * Redraws the whole screen from one read of UnlockFeatureManager.getSubscriptionState(), so
     * all child views see the same state. refresh is forwarded only to ActiveSubscriptionView;
     * refreshSubscriptionStatus passes false after a failed fetch.
     */
    fun refreshUiState(refresh: Boolean = true) {
        Log.d("PaperKarma", "Refreshing UI State " + refresh)
        val subscriptionState = UnlockFeatureManager.getSubscriptionState()

        (getCachedView(R.id.activeSubscriptionView) as ActiveSubscriptionView)
            .bindState(subscriptionState, refresh)

        (getCachedView(R.id.noSubscriptionView) as NoSubscriptionView)
            .updateVisibility(subscriptionState)

        (getCachedView(R.id.buyMonthlySubscriptionView) as BuyMonthlySubscriptionView)
            .updateVisibility(subscriptionState)

        (getCachedView(R.id.buySixMonthsSubscriptionView) as BuySixMonthsSubscriptionView)
            .updateVisibility(subscriptionState)

        (getCachedView(R.id.buyYearlySubscriptionView) as BuyYearlySubscriptionView)
            .updateVisibility(subscriptionState)

        (getCachedView(R.id.buyLifetimeSubscriptionView) as BuyLifetimeSubscriptionView)
            .updateVisibility(subscriptionState)

        updateSubscriptionNoticeVisibility(subscriptionState)

        // Runs after updateSubscriptionNoticeVisibility, so this block decides the notice text's
        // final visibility: INVISIBLE (space kept) for Lifetime, VISIBLE for every other state.
        when (subscriptionState) {
            UnlockFeatureManager.SubscriptionState.Lifetime -> {
                (getCachedView(R.id.subscriptionPlansInfoText) as TextView).visibility = View.INVISIBLE
                (getCachedView(R.id.subscriptionNoticeText) as TextView).visibility = View.INVISIBLE
            }
            else -> {
                (getCachedView(R.id.subscriptionPlansInfoText) as TextView).visibility = View.VISIBLE
                (getCachedView(R.id.subscriptionNoticeText) as TextView).visibility = View.VISIBLE
            }
        }

        (getCachedView(R.id.restorePurchasesButton) as Button).visibility = View.GONE

        // Re-enables the buttons that a buy click disabled. In this class, buttons are turned back
        // on only here, in the three already-subscribed dialog branches, and in the lifetime
        // handler's else branch.
        setPurchaseButtonsEnabled(true)
    }

    /**
     * GONE takes the notice out of the layout when hasAnySubscription() is true; otherwise it is
     * VISIBLE.
     */
    private fun updateSubscriptionNoticeVisibility(subscriptionState: UnlockFeatureManager.SubscriptionState) {
        if (UnlockFeatureManager.hasAnySubscription()) (getCachedView(R.id.subscriptionNoticeText) as TextView).visibility =
            View.GONE
        else (getCachedView(R.id.subscriptionNoticeText) as TextView).visibility = View.VISIBLE
    }

    /**
     * Toggles the restore button and all four buy views together, so they are always enabled or
     * disabled as a group.
     */
    private fun setPurchaseButtonsEnabled(enabled: Boolean) {
        (getCachedView(R.id.restorePurchasesButton) as Button).isEnabled = enabled
        (getCachedView(R.id.buyMonthlySubscriptionView) as BuyMonthlySubscriptionView).isEnabled = enabled
        (getCachedView(R.id.buySixMonthsSubscriptionView) as BuySixMonthsSubscriptionView).isEnabled = enabled
        (getCachedView(R.id.buyYearlySubscriptionView) as BuyYearlySubscriptionView).isEnabled = enabled
        (getCachedView(R.id.buyLifetimeSubscriptionView) as BuyLifetimeSubscriptionView).isEnabled = enabled
    }

    /**
     * Acts only when BillingManager's last response code is above its default; otherwise the tap
     * is ignored and the buttons keep their state. The branches are tried in order. If the user is
     * outside the trial products, the mandatory-update screen opens. With no subscription, a fresh
     * monthly subscription is launched. On a high or mid tier plan, the switch goes through
     * launchPurchaseFlow. Any other existing plan gets the explanatory dialog.
     */
    override fun onMonthlyBuyClicked() {
        if (BillingManager.getInstance().lastResponseCode > BillingManager.defaultResponseCode) {
            setPurchaseButtonsEnabled(false)
            if (UnlockFeatureManager
                    .isOutsideTrialProducts()
            ) {
                // The buttons stay disabled here and come back on at the next refreshUiState.
                navigation.openMandatoryUpdate()
            } else if (!UnlockFeatureManager.hasAnySubscription()) { // First time purchaser
                setProcessing(true)
                BillingManager.getInstance().launchSubscription(Constants.monthlySubscriptionV2ProductId)
                tracking.trackBuyMonthPressed()
            } else if (UnlockFeatureManager
                    .hasAnySubscription() && UnlockFeatureManager
                    .isHighTierPlan()
            ) { // Switch from higher tier plan
                setProcessing(true)
                // The second argument is the currently active product id, marking which plan is
                // being switched from.
                BillingManager.getInstance().launchPurchaseFlow(
                    Constants.monthlySubscriptionV2ProductId,
                    UnlockFeatureManager.getActiveProductId()
                )
                tracking.trackBuyMonthPressed()
            } else if (UnlockFeatureManager
                    .hasAnySubscription() && UnlockFeatureManager
                    .isMidTierPlan()
            ) { // Switch from mid-level plan
                setProcessing(true)
                BillingManager.getInstance().launchPurchaseFlow(
                    Constants.monthlySubscriptionV2ProductId,
                    UnlockFeatureManager.getActiveProductId()
                )
                tracking.trackBuyMonthPressed()
            } else {
                // No flow starts in this branch, so the buttons are re-enabled before the dialog
                // shows. It is reached, for example, when hasAnySubscription() is true but neither
                // isHighTierPlan() nor isMidTierPlan() is.
                setPurchaseButtonsEnabled(true)
                val dialog: AlertDialog.Builder = AlertDialog.Builder(this@SubscriptionsActivity)
                    .setTitle("Attention!")
                    .setMessage(
                        "You have already purchased a subscription on our website or in iOS.\n" +
                                "\t\nThis can’t be changed here, within the app, unfortunately. \n" +
                                "\nPlease cancel your existing subscription in order to purchase a new one here in the app.\n" +
                                "\nYou can also contact support: \n" +
                                "\nIn the app > My account > Settings > Support \n-or-\n" +
                                "email us: support@company.example"
                    )
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> dialog.dismiss() }
                dialog.show()
                tracking.trackSubscriptionExistsDisableBuying("Subscription Exists Disable Buying", MixpanelAnalyticsHandler.getPlatformProperties())
            }
        }
    }

    /**
     * Uses the same gate and branch order as onMonthlyBuyClicked, but switches are offered from
     * low or mid tier plans. A high tier subscriber therefore lands in the dialog branch.
     */
    override fun onYearlyBuyClicked() {
        if (BillingManager.getInstance().lastResponseCode > BillingManager.defaultResponseCode) {
            setPurchaseButtonsEnabled(false)
            if (UnlockFeatureManager
                    .isOutsideTrialProducts()
            ) {
                navigation.openMandatoryUpdate()
            } else if (!UnlockFeatureManager.hasAnySubscription()) { // First time purchaser
                setProcessing(true)
                BillingManager.getInstance().launchSubscription(Constants.yearlySubscriptionV2ProductId)
                tracking.trackBuyYearPressed()
            } else if (UnlockFeatureManager
                    .hasAnySubscription() && UnlockFeatureManager
                    .isLowTierPlan()
            ) { // Upgrades from lower tier plan
                setProcessing(true)
                BillingManager.getInstance().launchPurchaseFlow(
                    Constants.yearlySubscriptionV2ProductId,
                    UnlockFeatureManager.getActiveProductId()
                )
                tracking.trackBuyYearPressed()
            } else if (UnlockFeatureManager
                    .hasAnySubscription() && UnlockFeatureManager
                    .isMidTierPlan()
            ) { // Upgrades from lower tier plan
                setProcessing(true)
                BillingManager.getInstance().launchPurchaseFlow(
                    Constants.yearlySubscriptionV2ProductId,
                    UnlockFeatureManager.getActiveProductId()
                )
                tracking.trackBuyYearPressed()
            } else {
                setPurchaseButtonsEnabled(true)
                val dialog: AlertDialog.Builder = AlertDialog.Builder(this@SubscriptionsActivity)
                    .setTitle("Attention!")
                    .setMessage(
                        "You have already purchased a subscription on our website or in iOS.\n" +
                                "\t\n\tThis can’t be changed here, within the app, unfortunately. \n" +
                                "\n\tPlease cancel your existing subscription in order to purchase a new one here in the app.\n" +
                                "\nYou can also contact support: \n" +
                                "\nIn the app > My account > Settings > Support \n-or- email us: support@company.example"
                    )
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> dialog.dismiss() }
                dialog.show()
                tracking.trackSubscriptionExistsDisableBuying("Subscription Exists Disable Buying", MixpanelAnalyticsHandler.getPlatformProperties())
            }
        }
    }

    /**
     * Six-month variant: switches are offered from high or low tier plans, so a mid tier
     * subscriber lands in the dialog branch.
     */
    override fun onSixMonthsBuyClicked() {
        if (BillingManager.getInstance().lastResponseCode > BillingManager.defaultResponseCode) {
            setPurchaseButtonsEnabled(false)
            if (UnlockFeatureManager
                    .isOutsideTrialProducts()
            ) {
                navigation.openMandatoryUpdate()
            } else if (!UnlockFeatureManager.hasAnySubscription()) { // First time purchaser
                setProcessing(true)
                BillingManager.getInstance().launchSubscription(Constants.sixMonthSubscriptionV2ProductId)
                tracking.trackBuySixMonthPressed()
            } else if (UnlockFeatureManager
                    .hasAnySubscription() && UnlockFeatureManager
                    .isHighTierPlan()
            ) { // Switch from higher tier plan
                setProcessing(true)
                BillingManager.getInstance().launchPurchaseFlow(
                    Constants.sixMonthSubscriptionV2ProductId,
                    UnlockFeatureManager.getActiveProductId()
                )
                tracking.trackBuySixMonthPressed()
            } else if (UnlockFeatureManager
                    .hasAnySubscription() && UnlockFeatureManager
                    .isLowTierPlan()
            ) { // Upgrade from lower tier plan
                setProcessing(true)
                BillingManager.getInstance().launchPurchaseFlow(
                    Constants.sixMonthSubscriptionV2ProductId,
                    UnlockFeatureManager.getActiveProductId()
                )
                tracking.trackBuySixMonthPressed()
            } else {
                setPurchaseButtonsEnabled(true)
                val dialog: AlertDialog.Builder = AlertDialog.Builder(this@SubscriptionsActivity)
                    .setTitle("Attention!")
                    .setMessage(
                        "You have already purchased a subscription on our website or in iOS.\n" +
                                "\t\nThis can’t be changed here, within the app, unfortunately. \n" +
                                "\nPlease cancel your existing subscription in order to purchase a new one here in the app.\n" +
                                "\nYou can also contact support: \n" +
                                "\nIn the app > My account > Settings > Support \n-or-\n" +
                                "email us: support@company.example"
                    )
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which -> dialog.dismiss() }
                dialog.show()
                tracking.trackSubscriptionExistsDisableBuying("Subscription Exists Disable Buying", MixpanelAnalyticsHandler.getPlatformProperties())
            }
        }
    }

    /**
     * Lifetime is bought as a one-time "inapp" product with no product being replaced, and no
     * check on existing subscriptions is made. This handler differs from the other three in two
     * ways. An already-lifetime user leaves the buttons disabled until the next refreshUiState.
     * When the response-code gate fails, the buttons are re-enabled instead of left alone.
     */
    override fun onLifetimeBuyClicked() {
        if (BillingManager.getInstance().lastResponseCode > BillingManager.defaultResponseCode) {
            setPurchaseButtonsEnabled(false)
            if (!UnlockFeatureManager.isLifetime()) {
                setProcessing(true)
                BillingManager.getInstance().launchPurchaseFlow(Constants.lifetimeProductId, null, "inapp")
                tracking.trackLifetimeBuyPressed()
            }
        } else {
            setPurchaseButtonsEnabled(true)
        }
    }

    /**
     * Called from onResume once billing is ready. It runs the same query as the restore button but
     * without the outside-trial check.
     */
    fun restorePurchases() {
        BillingManager.getInstance().queryPurchases2()
    }

    /**
     * Fetches status on the IO scheduler and handles the result on the main thread. The response
     * body is not read: refreshUiState pulls its state from UnlockFeatureManager, and an error
     * passes refresh=false. The subscription is kept in disposables so that onPause cancels it.
     */
    fun refreshSubscriptionStatus() {
        val subscription = subscriptionService.fetchStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<SubscriptionStatusResponse>() {
                override fun onComplete() {
                }

                override fun onNext(response: SubscriptionStatusResponse) {
                    refreshUiState()
                }

                override fun onError(e: Throwable) {
                    refreshUiState(false)
                }
            })
        disposables.add(subscription)
    }
}
