/*
 * Forwards billing events to the subscriptions screen. While registered on PaperKarmaEventBus, the
 * setup-finished event makes the activity restore purchases, and each purchases update refreshes
 * its subscription status, both on the main thread. register and unregister should follow the
 * activity's lifecycle so events stop reaching it once it is gone.
 */
package com.quarivel.paperkarma.util.subscriptions

import com.quarivel.paperkarma.subscriptions.SubscriptionsActivity
import com.quarivel.paperkarma.util.PaperKarmaEventBus
import com.quarivel.paperkarma.util.events.BillingClientSetupFinishedEvent
import com.quarivel.paperkarma.util.events.PurchasesUpdatedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BillingViewController(mActivity: SubscriptionsActivity) {
    private val activity: SubscriptionsActivity

    init {
        activity = mActivity
    }

    private fun refreshView() {
        activity.refreshSubscriptionStatus()
    }

    fun register() {
        PaperKarmaEventBus.register(this)
    }

    fun unregister() {
        PaperKarmaEventBus.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBillingClientSetupFinished(event: BillingClientSetupFinishedEvent) {
        activity.restorePurchases()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchasesUpdated(event: PurchasesUpdatedEvent) {
        refreshView()
    }

}
