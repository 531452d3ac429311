/*
 * Maps each known subscription or lifetime product id from Constants to a fixed price kept as a
 * string, so prices are available without asking the store.
 */
package com.quarivel.paperkarma.util.subscriptions

import com.quarivel.paperkarma.util.Constants

object SubscriptionsHelper {

    /**
     * hardcoded product prices
     */
    fun priceForProduct(targetProductID: String) =
        when (targetProductID) {
            // Any id not listed falls through to an empty string rather than null, so callers must
            // check for emptiness.
            Constants.monthlySubscriptionProductId -> "199"
            Constants.monthlySubscriptionV2ProductId -> "399"
            Constants.sixMonthSubscriptionProductId -> "1099"
            Constants.sixMonthSubscriptionV2ProductId -> "1599"
            Constants.yearlySubscriptionProductId -> "1999"
            Constants.yearlySubscriptionV2ProductId -> "2499"
            Constants.lifetimeProductId -> "5999"
            else -> ""
        }
}
