/*
 * Works out what the user has unlocked from the subscription status and product ids stored in
 * PKPrefs, plus the count of non-failed unsubscribes from UnsubscribeRepository.
 * getSubscriptionState checks lifetime, then any subscription, then free trials left, and the
 * first match wins. getActiveProductId picks the product that is in force, and the tier and period
 * checks classify that id against the ids and period suffixes in Constants. Each call reads the
 * preferences again, so results follow whatever was last stored.
 */
package com.quarivel.paperkarma.util.subscriptions

import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.repository.UserRepository
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.DateHelper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.isInFuture

import java.util.Date

import kotlin.math.max

object UnlockFeatureManager {

    /**
     * Both repositories are created once, when the object is first used, and are shared by every
     * call.
     */
    private val unsubscribeRepository = UnsubscribeRepository()
    private val userRepository = UserRepository()

    //number of unsubscribes that can be made for free
    private const val freeTrialDays = 4

    /**
     * The order of the constants matches the order in which getSubscriptionState checks them.
     */
    enum class SubscriptionState {
        Lifetime,
        ActiveSubscription,
        FreeTrialsLeft,
        FreeExpired
    }

    fun isLifetime(): Boolean {
        // A missing status counts as false. The id stored on its own in preferences can still make
        // the user lifetime.
        var isLifetime = PKPrefs.getSubscriptionStatus()?.lifetimeProductId?.isNotEmpty() == true
        isLifetime = isLifetime || PKPrefs.getLifetimeProductId().isNotEmpty()
        return isLifetime
    }

    fun hasAnySubscription(): Boolean {
        // A stored product id is enough on its own. The expiration check below can only turn the
        // result to true, never back to false.
        var canUseApp = !PKPrefs.getProductId().isNullOrEmpty()

        val subscriptionExpiration = PKPrefs.getSubscriptionStatus()?.let {
            val subscriptionProduct = it.subscriptionProductId
            val expirationDateStr = it.subscriptionsExpiresAt
            // An expiration date counts only when the status also names a subscription product.
            val date = if (subscriptionProduct == null || expirationDateStr == null) null
            else DateHelper.isoFormatter().parse(expirationDateStr)
            date
        }

        subscriptionExpiration?.let {
            val notExpired = it.isInFuture()
            //if subscription is valid return that as well otherwise keep the set before
            if (notExpired) {
                canUseApp = true
            }
        }

        return canUseApp
    }

    fun isSubscriptionActive(): Boolean {
        var isSubscribed = false
        PKPrefs.getSubscriptionStatus()?.let {
            val subscriptionProduct = it.subscriptionProductId
            val expirationDateStr = it.subscriptionsExpiresAt
            val isCancelled = it.subscriptionCancelled
            val lifetimeProductId = it.lifetimeProductId
            // All four fields must be present, including lifetimeProductId, or the user is treated
            // as not subscribed.
            val date = if (subscriptionProduct == null ||
                expirationDateStr == null ||
                isCancelled == null ||
                lifetimeProductId == null) null
            else DateHelper.isoFormatter().parse(expirationDateStr)
            date?.let {
                // A subscription with a future expiry that is flagged as cancelled counts as
                // inactive.
                isSubscribed = date.isInFuture() && isCancelled == false
            }
        }
        return isSubscribed
    }

    fun hasFreeTrialsLeft(): Boolean {
        return getFreeTrialDaysLeft() > 0
    }

    fun getFreeTrialDaysLeft(): Long {
        val unsubscribed = unsubscribeRepository.countNonFailedUnsubscribes()
        // The result is clamped at zero. For example, 6 unsubscribes gives 4 - 6 = -2, which is
        // reported as 0.
        return max(freeTrialDays - unsubscribed, 0L)
    }

    fun getSubscriptionState(): SubscriptionState {
        // Lifetime is checked first, so a lifetime user is never reported as ActiveSubscription.
        return if (isLifetime()) {
            SubscriptionState.Lifetime
        } else if (hasAnySubscription()) {
            SubscriptionState.ActiveSubscription
        } else if (hasFreeTrialsLeft()) {
            SubscriptionState.FreeTrialsLeft
        } else {
            SubscriptionState.FreeExpired
        }
    }

    fun isOutsideTrialProducts(): Boolean {
        val productId = getActiveProductId()
        // True only when a product id exists and ends in none of the three periods (the tail of
        // the ids, see Constants). No product gives false.
        return productId != null &&
                productId.endsWith(Constants.monthPeriod).not() &&
                productId.endsWith(Constants.yearPeriod).not() &&
                productId.endsWith(Constants.sixMonthPeriod).not()
    }

    fun isLowTierPlan(): Boolean {
        val productId = getActiveProductId()
        return productId == Constants.monthlySubscriptionProductId ||
                productId == Constants.monthlySubscriptionV2ProductId
    }

    fun isMidTierPlan(): Boolean {
        val productId = getActiveProductId()
        return productId == Constants.sixMonthSubscriptionProductId ||
                productId == Constants.sixMonthSubscriptionV2ProductId
    }

    fun isHighTierPlan(): Boolean {
        val productId = getActiveProductId()
        return productId == Constants.yearlySubscriptionProductId ||
                productId == Constants.yearlySubscriptionV2ProductId
    }

    fun hasMatchingPackagePrefix(): Boolean {
        val productId = getActiveProductId()
            ?: return false

        // split always returns at least one element, so an id with no dot yields the whole id.
        // Only the text after the last dot is compared.
        val currentPackage = productId.split(".").lastOrNull() ?: ""
        return currentPackage == Constants.monthPeriod
    }

    fun getActiveProductId(): String? {
        //a valid subscription from the stored status takes precedence over the stored product id
        val currentProductId: String? = PKPrefs.getProductId()
        var expirationDate: Date? = null
        var productId: String? = null

        PKPrefs.getSubscriptionStatus()?.let {
            productId = it.subscriptionProductId
            val expirationDateStr = it.subscriptionsExpiresAt

            // The expiration date is parsed only when the status has both a product id and an
            // expiry string.
            expirationDate = if (productId == null ||
                expirationDateStr == null) null
            else DateHelper.isoFormatter().parse(expirationDateStr)
        }

        expirationDate?.let {
            // The product from the status wins only when its expiry is in the future. Otherwise
            // the stored product id is used.
            val hasSubscription = expirationDate.run { this != null && isInFuture() }
            if (hasSubscription) {
                return productId
            }
        }

        // An empty stored id is normalised to null, so callers only need to test for null.
        return if (currentProductId.isNullOrEmpty()) {
            null
        } else {
            currentProductId
        }
    }

}
