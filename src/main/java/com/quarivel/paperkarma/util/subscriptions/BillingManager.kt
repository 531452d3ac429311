/*
 * Wraps the Play Billing client in a lazily created singleton. Construction builds the client and
 * connects; on success it posts a setup event and queries the owned in-app and subscription
 * purchases. Queried purchases and purchases bought in a flow must pass signature checking to
 * enter verifiedPurchases. syncPurchases then acknowledges them, reports them to the backend
 * through SubscriptionService and records the product id in PKPrefs. Every billing call goes
 * through runWhenConnected, which reconnects while the connected flag is false. Launching a
 * purchase also needs setActivity to have been called first.
 */
package com.quarivel.paperkarma.util.subscriptions

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.model.request.SubscriptionUpdateRequest
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.service.subscriptions.SubscriptionService
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.PaperKarmaEventBus
import com.quarivel.paperkarma.util.events.BillingClientSetupFinishedEvent
import com.quarivel.paperkarma.util.events.PurchasesUpdatedEvent
import java.io.IOException

/**
 * Registers itself as the client's PurchasesUpdatedListener, so results of every billing flow
 * launched through this client come back to onPurchasesUpdated.
 */
class BillingManager private constructor(context: Context) : PurchasesUpdatedListener {
    private val userRepository = UserRepository()
    private val subscriptionService = SubscriptionService()
    private var billingClient: BillingClient? = null
    /**
     * Holds only purchases whose signature passed isSignatureValid. Each successful query result
     * clears it first, while onPurchasesUpdated appends to it without clearing.
     */
    private val verifiedPurchases = ArrayList<Purchase>()
    /**
     * Activity used to launch billing flows; while it is null, launchPurchaseFlow only logs and
     * launches nothing.
     */
    private var flowActivity: Activity? = null
    /**
     * Set when the first connection made in init succeeds and never reset, even after a
     * disconnect; connected tracks the live state.
     */
    private var setupFinished = false

    /**
     * Response code from the latest onBillingSetupFinished, OK or not; stays at
     * defaultResponseCode (-1) until the first setup callback arrives.
     */
    var lastResponseCode:Int = defaultResponseCode
        private set
    val isSetupFinished:Boolean
        get() = setupFinished

    /**
     * True from an OK setup callback until onBillingServiceDisconnected; runWhenConnected reads it
     * to decide whether to reconnect first.
     */
    private var connected = false

    init {
        val TAG = TAG
        Log.d(TAG, "Creating Billing client.")
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        Log.d(TAG, "Starting setup.")
        // The Runnable runs only on an OK setup result. If the first connection fails, the setup
        // event and the initial purchase query are skipped, and a later runWhenConnected
        // reconnects without posting that event.
        startConnection(onConnected = Runnable {
            setupFinished = true;
            PaperKarmaEventBus.post(BillingClientSetupFinishedEvent());
            Log.d(TAG, "Setup successful. Querying inventory.")
            queryPurchases2()
        })
    }

    private fun hasActivity(): Boolean = flowActivity != null
    /**
     * Matches on the first SKU of each verified purchase. The lifetime product is handled inline,
     * the six subscription ids go to handleSubscriptionPurchase, and any other SKU is ignored.
     * With forceRefresh true, the backend update is sent again even for purchases already
     * acknowledged.
     */
    private fun syncPurchases(forceRefresh: Boolean) {
        var purchase: Purchase
        for (i in verifiedPurchases.indices) {
            purchase = verifiedPurchases[i]
            val skuId = purchase.skus.firstOrNull()
            if (skuId == Constants.lifetimeProductId) {
                // Without forcing, only an unacknowledged lifetime purchase is acknowledged and
                // reported; the lifetime preference below is written either way.
                if (forceRefresh || !purchase.isAcknowledged) {
                    //Execute lifetime product service on our backend
                    val user = userRepository.loadUser()
                    val userId : Int? = user?.userID
                    val advertisingId: String? = AppsFlyerProperties.getInstance().getString("advertiserId")
                    val appsFlyerId: String? = AppsFlyerLib.getInstance().getAppsFlyerUID(PaperKarmaApplication.getAppContext())
                    var subscriptionUpdateRequest : SubscriptionUpdateRequest? = null

                    // Acknowledgment is requested before the user and id checks, so it happens
                    // even when the backend update is skipped; acknowledgePurchase itself ignores
                    // purchases already acknowledged.
                    acknowledgePurchase(purchase)

                    val price = SubscriptionsHelper.priceForProduct(skuId)
                    // The request needs userId, advertising id and AppsFlyer id. For example,
                    // userId 42 with an advertising id but a null AppsFlyer UID leaves
                    // subscriptionUpdateRequest null, and nothing is sent.
                    if (userId == null || advertisingId == null) {
                        Log.d("BillingManager", "Product Lifetime service API call NOT executed - some params were null")
                    } else {
                        if (appsFlyerId != null)
                            subscriptionUpdateRequest = SubscriptionUpdateRequest(purchase.purchaseToken, userId, advertisingId, appsFlyerId, Constants.lifetimeProductId, price)
                        if (subscriptionUpdateRequest != null)
                            subscriptionService.sendUpdate(subscriptionUpdateRequest)

                        Log.d("BillingManager", "Execute Product Lifetime service API call")
                    }
                }
                // Records lifetime ownership locally for every verified lifetime purchase, whether
                // or not the backend step ran.
                PKPrefs.setLifetimeProductId(Constants.lifetimeProductId)
            }
            else if (skuId == Constants.monthlySubscriptionProductId) {handleSubscriptionPurchase(forceRefresh, purchase)}
            else if (skuId == Constants.monthlySubscriptionV2ProductId) {handleSubscriptionPurchase(forceRefresh, purchase)}
            else if (skuId == Constants.sixMonthSubscriptionProductId) {handleSubscriptionPurchase(forceRefresh, purchase)}
            else if (skuId == Constants.sixMonthSubscriptionV2ProductId) {handleSubscriptionPurchase(forceRefresh, purchase)}
            else if (skuId == Constants.yearlySubscriptionProductId) {handleSubscriptionPurchase(forceRefresh, purchase)}
            else if (skuId == Constants.yearlySubscriptionV2ProductId) {handleSubscriptionPurchase(forceRefresh, purchase)}
        }
        // Only an empty verified list clears the stored product id; owning only unrecognised SKUs
        // leaves the previous id in place.
        if (verifiedPurchases.isEmpty()) {
            PKPrefs.clearProductId()
        }
    }

    /**
     * On OK, verifies and adds each purchase, syncs without forcing and posts
     * PurchasesUpdatedEvent; other codes only log. Its only caller, onQueryResult, passes OK codes
     * alone, so the other branches are not reached from there.
     */
    private fun handlePurchasesUpdated(resultCode: Int, purchases: List<Purchase>) {
        when (resultCode) {
            BillingClient.BillingResponseCode.OK -> {
                for (purchase in purchases) {
                    verifyAndAddPurchase(purchase)
                }
                syncPurchases(false)
                PaperKarmaEventBus.post(PurchasesUpdatedEvent())
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.d(
                TAG,
                "onPurchasesUpdated() - user cancelled the purchase flow - skipping"
            )
            else -> Log.d(TAG, "onPurchasesUpdated() got unknown resultCode: $resultCode")
        }
    }

    /**
     * A null client or a non-OK result returns before verifiedPurchases is touched, so the
     * previous list survives a failed query. On success the list is cleared first, so the query
     * replaces what was held rather than adding to it.
     */
    private fun onQueryResult(result: BillingResult, purchases: List<Purchase>) {
        if (billingClient == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Billing client was null or result code (" + result.responseCode + ") was bad - quitting")
            return
        }
        Log.d(TAG, "Query inventory was successful.")
        verifiedPurchases.clear()

        val purchasesList : MutableList<Purchase> = mutableListOf()
        purchasesList.addAll(purchases)
        handlePurchasesUpdated(result.responseCode, purchasesList)
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private fun isSignatureValid(signedData: String, signature: String): Boolean {
        // Returns false for a bad signature or on IOException; any other exception from
        // Security.verifyPurchase propagates to the caller.
        try {
            return Security.verifyPurchase(base64PublicKey, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
        }
        return false
    }



    fun pauseSubscriptions() {
        subscriptionService.dispose()
    }

    fun resumeSubscriptions() {
        subscriptionService.reset()
    }

    /**
     * Queries owned in-app purchases and, when subscriptions are supported, owned subscriptions
     * too, passing the combined list to onQueryResult. The in-app result code decides success only
     * when subscriptions are unsupported; otherwise the subscription query's code decides.
     */
    fun queryPurchases2() {
        runWhenConnected {
            val startTimeMillis = System.currentTimeMillis()
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
            billingClient!!.queryPurchasesAsync(params) { inAppBillingResult, inAppPurchaseList ->
                Log.d(
                    TAG,
                    "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTimeMillis) + "ms"
                )

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    val subsParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();
                    billingClient!!.queryPurchasesAsync(subsParams) { subscriptionBillingResult, subsPurchaseList ->
                        onQueryResult(subscriptionBillingResult, inAppPurchaseList + subsPurchaseList)
                    }
                } else {
                    Log.d(TAG, "queryPurchases() subscriptions not supported")
                    onQueryResult(inAppBillingResult, inAppPurchaseList)
                }
            }
        }
    }

    /**
     * Any non-OK answer to the SUBSCRIPTIONS feature check counts as unsupported. Needs a non-null
     * billingClient, which init assigns.
     */
    fun areSubscriptionsSupported(): Boolean {
        val result: BillingResult = billingClient!!.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "areSubscriptionsSupported() got an error response: $result.responseCode")
        }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    fun clearActivity() {
        flowActivity = null
    }

    /**
     * Must be called before launchPurchaseFlow; clearActivity drops the reference this long-lived
     * singleton would otherwise keep.
     */
    fun setActivity(billingFlowInitiatorActivity: Activity) {
        flowActivity = billingFlowInitiatorActivity
    }

    /**
     * Each call starts a new connection attempt with its own listener. onConnected runs only on an
     * OK setup, and lastResponseCode is recorded after it for success and failure alike.
     */
    fun startConnection(onConnected: Runnable?) {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(
                    TAG,
                    "Setup finished. Response code: " + billingResult.responseCode
                )
                if ((billingResult.responseCode == BillingClient.BillingResponseCode.OK)) {
                    connected = true
                    onConnected?.run()
                }
                lastResponseCode = billingResult.responseCode
            }
            // Only clears the flag; reconnection waits for the next runWhenConnected call.
            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
    }

    /**
     * Handle purchases reported by the billing client after a purchase flow
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)  {
        // Unlike query results, flow results are synced with forceRefresh true, so the backend is
        // updated even for purchases already acknowledged. verifiedPurchases is not cleared here.
        // PurchasesUpdatedEvent is posted for every outcome, including cancellation.
        val responseCode = billingResult.responseCode
        if ((responseCode == BillingClient.BillingResponseCode.OK) && (purchases != null))  {
            Log.d(TAG, "onPurchasesUpdated() - billingResult OK")
            for (purchase in purchases) {
                verifyAndAddPurchase(purchase)
            }
            syncPurchases(true)
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
        } else {
            Log.d(
                TAG,
                "onPurchasesUpdated() got unknown resultCode: " + billingResult + ".responseCode"
            )
        }
        // propagate change to UI components through bus
        PaperKarmaEventBus.post(PurchasesUpdatedEvent())
    }


    /**
     * Acknowledges only unacknowledged purchases, asynchronously. On OK it posts another
     * PurchasesUpdatedEvent so listeners refresh once the acknowledgment lands; on failure it only
     * logs the debug message.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val purchaseToken: String = purchase.purchaseToken
            val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams,
                AcknowledgePurchaseResponseListener { billingResult ->
                    val responseCode: Int = billingResult.responseCode
                    val skuId  = purchase.skus.firstOrNull()
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Purchase Acknowledged $skuId")
                        PaperKarmaEventBus.post(PurchasesUpdatedEvent())
                    } else {
                        Log.d(
                            TAG,
                            "acknowledgeNonConsumablePurchasesAsync response is " + billingResult.debugMessage
                        )
                    }
                })
        }
    }

    /**
     * The backend update runs when forced, when UnlockFeatureManager reports no subscription, or
     * for an unacknowledged purchase with no SKU. Example: a query result (forceRefresh false) for
     * an acknowledged monthly purchase while hasAnySubscription is true skips the backend and only
     * stores the product id.
     */
    private fun handleSubscriptionPurchase(forceRefresh: Boolean, purchase: Purchase){
        val skuId = purchase.skus.firstOrNull()
        if (forceRefresh || !UnlockFeatureManager.hasAnySubscription() ||
            (!purchase.isAcknowledged && skuId.isNullOrEmpty())) {
            //Execute subscription on our backend
            val user = userRepository.loadUser()
            val userId : Int? = user?.userID
            val advertisingId: String? = AppsFlyerProperties.getInstance().getString("advertiserId")
            val appsFlyerId: String? = AppsFlyerLib.getInstance().getAppsFlyerUID(PaperKarmaApplication.getAppContext())
            var subscriptionUpdateRequest : SubscriptionUpdateRequest? = null

            acknowledgePurchase(purchase)

            val price = SubscriptionsHelper.priceForProduct(
                skuId!!
            )
            if (userId == null || advertisingId == null) {
                Log.d("BillingManager", "Subscription service API call NOT executed - some params were null")
            } else {
                if (appsFlyerId != null)
                    subscriptionUpdateRequest = SubscriptionUpdateRequest(purchase.purchaseToken, userId, advertisingId, appsFlyerId, skuId, price)
                if (subscriptionUpdateRequest != null)
                    subscriptionService.sendUpdate(subscriptionUpdateRequest)

                Log.d("BillingManager", "Execute Subscription service API call")
            }
        }
        // Runs for each recognised subscription in verifiedPurchases order, so when several are
        // owned, the last one's SKU is the stored product id.
        PKPrefs.setProductId(skuId!!)
    }


    /**
     * Runs the action now if connected; otherwise it starts a new connection and runs the action
     * only after an OK setup, so on a failed setup the action is dropped. Several calls made while
     * disconnected each start their own attempt.
     */
    private fun runWhenConnected(action: Runnable) {
        if (connected) {
            action.run()
        } else {
            startConnection(onConnected = action)
        }
    }

    /**
     * Starts a new subscription purchase with no old SKU to replace.
     */
    fun launchSubscription(skuId: String) {
        launchPurchaseFlow(skuId, null, BillingClient.SkuType.SUBS)
    }

    /**
     * Fetches SkuDetails for skuId, then launches the billing flow from flowActivity. When
     * oldSkuId matches a verified purchase, that purchase's token and a proration mode are
     * attached so the flow replaces it; otherwise a plain purchase is launched.
     */
    fun launchPurchaseFlow(skuId: String, oldSkuId: String?, billingType: String = BillingClient.SkuType.SUBS) {
        runWhenConnected {
            val skuList: MutableList<String> = ArrayList()
            skuList.add(skuId)
            val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(billingType)
            Log.d(
                TAG,
                "BillingManager.initiatePurchaseFlow() -- Launching query SKU Details for selected SUB"
            )
            billingClient?.querySkuDetailsAsync(params.build()) { responseCode, details ->
                Log.d(TAG,"BillingManager.initiatePurchaseFlow() -- Launching in-app " +
                    "purchase flow. Replace old SKU? " + (oldSkuId != null)
                )
                // Launching needs an activity at callback time, an OK response and a non-null
                // details list; an empty list is logged separately below.
                if ((hasActivity() && (responseCode?.responseCode == BillingClient.BillingResponseCode.OK) && (details != null))) {
                    if (details.size > 0) {
                        // Only the first details entry is used, since exactly one SKU was
                        // requested.
                        val skuDetails = details.first()
                        Log.d(
                            TAG,
                            "BillingManager.initiatePurchaseFlow() -- Sku details fetched with " +
                                skuDetails.sku
                        )
                        // The update builder is filled even for a new subscription, but it is
                        // attached only when an old purchase is found. The mode set for a null
                        // oldSkuId therefore never reaches the flow.
                        val builder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        if (billingType == BillingClient.SkuType.SUBS) {
                            if (oldSkuId == null) { //User has no Subscription yet
                                builder.setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                                Log.d(
                                    TAG,
                                    "BillingManager.initiatePurchaseFlow() -- Subscription new"
                                )
                            } else {
                                builder.setReplaceProrationMode(getProrationMode(skuId, oldSkuId))
                            }
                        }
                        var oldSkuPurchase: Purchase? = null

                        // Finds the old subscription among verifiedPurchases by SKU. If it is not
                        // there, for example before any successful query, the flow launches
                        // without replacement params.
                        val includeSkuList = verifiedPurchases.filter {
                            it.skus.any { skuInfo ->
                                skuInfo == oldSkuId
                            }
                        }.toMutableList()

                        oldSkuPurchase = includeSkuList.firstOrNull()
                        if (oldSkuId != null && oldSkuPurchase != null) {
                            builder.setOldPurchaseToken(oldSkuPurchase.purchaseToken)
                        }
                        val purchaseParams = BillingFlowParams.newBuilder()
                        purchaseParams.setSkuDetails(skuDetails)
                        if (oldSkuId != null && oldSkuPurchase != null) {
                            purchaseParams.setSubscriptionUpdateParams(builder.build())
                        }
                        // The activity is re-read here; if clearActivity ran since the check
                        // above, no flow is launched.
                        val mFlowActivity = flowActivity
                        mFlowActivity?.apply  {
                            billingClient!!.launchBillingFlow(this, purchaseParams.build())
                        }
                    } else {
                        Log.d(
                            TAG,
                            "BillingManager.initiatePurchaseFlow() -- " +
                                "No Sku details fetched, unable to continue purchase flow for SKU " + skuId
                        )
                    }
                } else {
                    Log.d(
                        TAG,
                        "BillingManager.initiatePurchaseFlow() -- Activity not set or billing response code is NOT OK"
                    )
                }
            }
        }
    }

    /**
     * The mode depends only on the old SKU. From a yearly or six-month plan it returns
     * IMMEDIATE_WITH_TIME_PRORATION; from a monthly plan or any other SKU it returns
     * IMMEDIATE_AND_CHARGE_PRORATED_PRICE. targetSku changes only the log line. Example: six-month
     * to yearly returns IMMEDIATE_WITH_TIME_PRORATION.
     */
    private fun getProrationMode(targetSku:String?, oldSku:String?) : Int {
        Log.d(TAG, "BillingManager.userIsDowngradingCurrentSubscription() -- Subscription targetSku: $targetSku" +
                " oldSku: $oldSku")
        if (oldSku == Constants.yearlySubscriptionProductId || oldSku == Constants.yearlySubscriptionV2ProductId) {
            if (targetSku == Constants.monthlySubscriptionProductId || targetSku == Constants.monthlySubscriptionV2ProductId) {
                Log.d(TAG, "BillingManager.initiatePurchaseFlow() -- Subscription downgrade 12->1 with IMMEDIATE_WITH_TIME_PRORATION")
            } else {
                Log.d(TAG, "BillingManager.initiatePurchaseFlow() -- Subscription downgrade 12->6 with IMMEDIATE_AND_CHARGE_PRORATED_PRICE")
            }
            return BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION
        } else if (oldSku == Constants.monthlySubscriptionProductId || oldSku == Constants.monthlySubscriptionV2ProductId) {
            Log.d(TAG, "BillingManager.initiatePurchaseFlow() -- Subscription upgrade 1->6/12 with IMMEDIATE_AND_CHARGE_PRORATED_PRICE")
            return BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE
        } else if (oldSku == Constants.sixMonthSubscriptionProductId || oldSku == Constants.sixMonthSubscriptionV2ProductId) {
            if (targetSku == Constants.monthlySubscriptionProductId || targetSku == Constants.monthlySubscriptionV2ProductId) {
                Log.d(TAG, "BillingManager.initiatePurchaseFlow() -- Subscription downgrade 6->1 with IMMEDIATE_WITH_TIME_PRORATION")
            } else {
                Log.d(TAG, "BillingManager.initiatePurchaseFlow() -- Subscription upgrade 6->12 with IMMEDIATE_AND_CHARGE_PRORATED_PRICE")
            }
            return BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION
        }
        Log.d(TAG, "BillingManager.initiatePurchaseFlow() -- Subscription downgrade/upgrade with IMMEDIATE_AND_CHARGE_PRORATED_PRICE")
        return BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE
    }

    /**
     * Checks the purchase's original JSON against its signature using the embedded public key. A
     * rejected purchase is only logged, so it is never acknowledged, reported or stored.
     */
    private fun verifyAndAddPurchase(purchase: Purchase) {
        val signedData: String = purchase.originalJson
        val signature: String = purchase.signature
        if (!isSignatureValid(signedData, signature)) {
            Log.d(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }
        Log.d(TAG, "Got a verified purchase: $purchase")
        verifiedPurchases.add(purchase)
    }

    companion object {
        /**
         * Created on the first getInstance call, using the application context rather than an
         * Activity.
         */
        private var instance: BillingManager? = null
        /**
         * -1 means no setup callback has arrived yet; exposed as defaultResponseCode so callers
         * can compare it with lastResponseCode.
         */
        private val unsetResponseCode = -1
        val defaultResponseCode : Int
            get() = unsetResponseCode

        private val TAG = "BillingManager"
        /**
         * Public key that isSignatureValid passes to Security.verifyPurchase for every purchase.
         */
        private val base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqAFo6z3znwxGr4h/XIzTBriLtnqrWh2Q/ag8A2aSkhaUk5nnkFDIEKu2dGdKAZxBnjpe9MXzC2Te2ufQeYPgrvN00xRUJ1JCJFkaGfz0tsyL/bWaXVJ5uPaW8CzW13fM8wWgMRcn8ximIyHVQNxo5m++h/D9YU+QvQn/enUp1tLrXAcTE5A/cqpfcLlZC5/2zUkj8tD9FkC6Vgcj+YOOKyRdAbFuvFi89u1MgTgbHspLWGR8wvo8/omGUNpgtTIIX7w0TTxg639HHfJZElgUC+uILyuHCLo8sDjWXwcgoKwRxftkWkk2qVb0zh/jIQCHaJbNRTv7zNkptVJkejxFbQIDAQAB"
        fun getInstance(): BillingManager {
            if (instance == null) {
                instance = BillingManager(PaperKarmaApplication.getAppContext())
            }
            return instance!!
        }
    }
}
