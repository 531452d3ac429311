/*
 * Receives buy taps from the four purchase cards, one method per plan.
 */
package com.quarivel.paperkarma.subscriptions.view

interface SubscriptionsCallback {
    fun onMonthlyBuyClicked()
    fun onLifetimeBuyClicked()
    fun onYearlyBuyClicked()
    fun onSixMonthsBuyClicked()
}
