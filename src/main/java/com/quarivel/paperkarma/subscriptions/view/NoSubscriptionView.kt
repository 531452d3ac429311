/*
 * A static message block with no click handling, shown only once the free plan has expired and
 * hidden in every other state.
 */
package com.quarivel.paperkarma.subscriptions.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager.SubscriptionState

class NoSubscriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_subscriptions_no_active_sub, this, true)
    }

    fun setContentVisible(visible: Boolean) {
        if (visible) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    /**
     * ActiveSubscriptionView hides itself in FreeExpired, so when both views are bound with the
     * same state they are never visible together.
     */
    fun updateVisibility(state: SubscriptionState) {
        if (state == SubscriptionState.FreeExpired) {
            setContentVisible(true)
        } else {
            setContentVisible(false)
        }
    }
}
