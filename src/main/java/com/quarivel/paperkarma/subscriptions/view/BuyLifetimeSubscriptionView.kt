/*
 * A tappable card offering the lifetime purchase. A tap anywhere on it is forwarded to the
 * registered SubscriptionsCallback, and updateVisibility hides it once the lifetime plan is held.
 */
package com.quarivel.paperkarma.subscriptions.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.cardview.widget.CardView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager.SubscriptionState

class BuyLifetimeSubscriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * While this is null, before setCallback or after clearCallback, taps are ignored.
     */
    private var callback: SubscriptionsCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_subscriptions_buy_lifetime_product, this, true)
        // The listener sits on the whole card, so a tap anywhere on it counts as a buy tap.
        setOnClickListener { view -> handleClick(view) }
    }

    private fun handleClick(view: View) {
        callback?.onLifetimeBuyClicked()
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
        when (state) {
            // The card shows in every other state, including an active time-limited subscription.
            SubscriptionState.Lifetime -> {
                setContentVisible(false)
            }

            else -> {
                setContentVisible(true)
            }
        }
    }
}
