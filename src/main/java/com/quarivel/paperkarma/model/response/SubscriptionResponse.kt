/*
 * Immutable holder of nullable subscription fields: expiry as Date and as string, product and
 * transaction ids, and flags.
 */
package com.quarivel.paperkarma.model.response

import java.util.Date

data class SubscriptionResponse (
        val expiresAt: Date?,
        val expiresAtTimestamp : String?,
        val productId : String?,
        val transactionId: String?,
        val expired: Boolean?,
        val new : Boolean?
)
