/*
 * A tappable yearly-plan purchase card that forwards taps to the registered SubscriptionsCallback.
 * It hides itself while a yearly subscription is active or the lifetime plan is held, reading the
 * active product id from UnlockFeatureManager on every updateVisibility call.
 */
package com.quarivel.paperkarma.subscriptions.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.cardview.widget.CardView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager.SubscriptionState

class BuyYearlySubscriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * While this is null, before setCallback or after clearCallback, taps are ignored.
     */
    private var callback: SubscriptionsCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_subscriptions_buy_yearly_sub, this, true)
        setOnClickListener { view -> handleClick(view) }
    }

    private fun handleClick(view: View) {
        callback?.onYearlyBuyClicked()
    }

    fun setCallback(callback: SubscriptionsCallback?) {
        this.callback = callback
    }

    fun clearCallback() {
        this.callback = null
    }

    fun setContentVisible(visible: Boolean) {
        if (visible) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    fun updateVisibility(state: SubscriptionState) {
        val activeProductId = UnlockFeatureManager.getActiveProductId()
        // The period is the text after the last dot of the product id, and empty when there is no
        // id, so no active plan ever hides the card by this test.
        val intendedPeriod = activeProductId?.split(".")?.last() ?: ""
        if (state == SubscriptionState.ActiveSubscription && intendedPeriod == Constants.yearPeriod) {
            setContentVisible(false)
        } else if (state == SubscriptionState.Lifetime) {
            setContentVisible(false)
        } else {
            // An active monthly or six-month subscription leaves this card visible, as do the free
            // states.
            setContentVisible(true)
        }
    }
}
