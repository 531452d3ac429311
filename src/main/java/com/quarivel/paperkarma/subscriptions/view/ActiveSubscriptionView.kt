/*
 * Fills a card with the name, description and price lines of the user's current plan. The lines
 * are chosen from the SubscriptionState passed in and, for an active subscription, from the period
 * suffix of the active product id read from UnlockFeatureManager. Inner views are looked up once
 * and then kept in a map keyed by resource id. Each shown branch rewrites every line and the badge
 * visibility, so bindState can be called again whenever the state changes. States with nothing to
 * show hide the whole card.
 */
package com.quarivel.paperkarma.subscriptions.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager.SubscriptionState

class ActiveSubscriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    /**
     * Maps a view id to its view so repeated binds skip findViewById; the map lives as long as
     * this card and is never cleared.
     */
    private val viewCache = mutableMapOf<Int, View>()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_subscriptions_active_sub, this, true)
    }

    private fun findCachedView(resId: Int): View? {
        // On a miss the view is searched and stored. A null result is not stored, so a missing id
        // is searched again on every call, and the non-null casts in bindState fail on it.
        return viewCache[resId] ?: findViewById<View?>(resId)?.also { viewCache[resId] = it }
    }

    fun setContentVisible(visible: Boolean) {
        if (visible) {
            visibility = View.VISIBLE
        } else {
            // Unlike INVISIBLE, GONE also frees the card's space in the parent layout.
            visibility = View.GONE
        }
    }

    fun bindState(state: SubscriptionState, subscriptionsActivated: Boolean) {
        when (state) {
            SubscriptionState.ActiveSubscription -> {
                val activeProductId = UnlockFeatureManager.getActiveProductId()
                // The period is the text after the last dot of the product id, e.g. "x.y.z" gives
                // "z". An id without dots is used whole, and a null id becomes an empty string.
                val intendedPeriod = activeProductId?.split(".")?.last() ?: ""

                // Each period branch sets the badge back to VISIBLE because the free-trial branch
                // makes it INVISIBLE, and the same card may be rebound across states.
                if (intendedPeriod == Constants.monthPeriod) {
                    (findCachedView(R.id.active_product_state_name) as TextView).text =
                        context.getString(R.string.active_products__monthly)
                    (findCachedView(R.id.active_product_state_description) as TextView).text =
                        context.getString(R.string.active_products__monthly_desc)
                    (findCachedView(R.id.active_product_state_price) as TextView).text =
                        (context.getString(R.string.active_products__unlimited_unsubs))
                    (findCachedView(R.id.active_product_badge) as TextView).visibility =
                        View.VISIBLE
                    (findCachedView(R.id.active_product_badge) as TextView).text = ""
                    setContentVisible(true)
                } else if (intendedPeriod == Constants.yearPeriod) {
                    (findCachedView(R.id.active_product_state_name) as TextView).text =
                        context.getString(R.string.active_products__yearly_title)
                    (findCachedView(R.id.active_product_state_description) as TextView).text =
                        context.getString(R.string.active_products__yearly_12_months)
                    (findCachedView(R.id.active_product_state_price) as TextView).text =
                        (context.getString(R.string.active_products__yearly_description))
                    (findCachedView(R.id.active_product_badge) as TextView).visibility =
                        View.VISIBLE
                    (findCachedView(R.id.active_product_badge) as TextView).text = ""
                    setContentVisible(true)
                } else if (intendedPeriod == Constants.sixMonthPeriod) {
                    (findCachedView(R.id.active_product_state_name) as TextView).text =
                        context.getString(R.string.active_products__6_month_title)
                    (findCachedView(R.id.active_product_state_description) as TextView).text =
                        context.getString(R.string.active_products__6_month_desc_1)
                    (findCachedView(R.id.active_product_state_price) as TextView).text =
                        (context.getString(R.string.active_products__6_month_desc))
                    (findCachedView(R.id.active_product_badge) as TextView).visibility =
                        View.VISIBLE
                    (findCachedView(R.id.active_product_badge) as TextView).text = ""
                    setContentVisible(true)
                } else {
                    // A suffix that matches none of the three periods hides the card and sends a
                    // Mixpanel event whose name embeds the raw product id, so each unknown id
                    // shows up as its own event name.
                    setContentVisible(false)
                    PaperKarmaApplication.mixpanelAnalytics
                        .trackEventWithStandardProp("Unknown Subscription Type - " + (UnlockFeatureManager.getActiveProductId()
                            ?: "") + ")")
                }
            }

            // The same lifetime string fills both the name and description lines.
            SubscriptionState.Lifetime -> {
                (findCachedView(R.id.active_product_state_name) as TextView).text =
                    context.getString(R.string.active_products__lifetime_plan)
                (findCachedView(R.id.active_product_state_description) as TextView).text =
                    context.getString(R.string.active_products__lifetime_plan)
                (findCachedView(R.id.active_product_state_price) as TextView).text =
                    context.getString(R.string.active_products__unlimited_unsubscribe)

                (findCachedView(R.id.active_product_badge) as TextView).visibility = View.VISIBLE
                (findCachedView(R.id.active_product_badge) as TextView).text = ""
                setContentVisible(true)
            }

            SubscriptionState.FreeTrialsLeft -> {
                // The lines here are literals rather than resources, and the price line shows the
                // count read from UnlockFeatureManager, e.g. 3 gives "3 left". INVISIBLE hides the
                // badge but keeps its space.
                val trialsLeft = UnlockFeatureManager.getFreeTrialDaysLeft()
                (findCachedView(R.id.active_product_state_name) as TextView).text =
                    "Free"
                (findCachedView(R.id.active_product_state_description) as TextView).text =
                    "4 requests"
                (findCachedView(R.id.active_product_state_price) as TextView).text =
                    "$trialsLeft left"
                (findCachedView(R.id.active_product_badge) as TextView).visibility = View.INVISIBLE
                setContentVisible(true)
            }

            // An expired free plan shows no card here; NoSubscriptionView is the one shown in this
            // state.
            SubscriptionState.FreeExpired -> {
                setContentVisible(false)
            }

            else -> {
                // Any other state, including values later added to SubscriptionState, hides the
                // card.
                setContentVisible(false)
            }
        }
    }
}
