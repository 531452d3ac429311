/*
 * Stores and reads the one user record in the default Realm, treating the first UserRealm row as
 * that user. saveUser merges an incoming PKUser into the stored row if one exists, upserting its
 * addresses and unsubscribes and copying its scalar fields, or else inserts the converted user
 * whole. loadUser converts the first row back to a PKUser. Each method opens and closes its own
 * Realm instance and logs failures instead of throwing them.
 */
package com.quarivel.paperkarma.repository

import android.util.Log
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.repository.realmmodel.UserRealm
import io.realm.Realm

class UserRepository {
    fun saveUser(user: PKUser) {
        val realm = Realm.getDefaultInstance()
        try {
            // The query has no filter or order, so it relies on at most one user row existing.
            val userInDatabase = realm.where(UserRealm::class.java).findFirst()

            val userFromSource = UserRealm.fromUser(user)

            // Every write below runs in this one transaction, so a failure partway through commits
            // none of them.
            realm.beginTransaction()
            if (userInDatabase != null) {
                // Each address is upserted, then linked only if the stored list lacks it, so
                // repeated saves add no duplicate links; links missing from the incoming user
                // stay.
                userFromSource.addresses.forEach {
                    realm.copyToRealmOrUpdate(it)
                    if (!userInDatabase.addresses.contains(it)) {
                        userInDatabase.addresses.add(it)
                    }
                }

                userFromSource.unsubscribes.forEach {
                    realm.copyToRealmOrUpdate(it)
                    if (!userInDatabase.unsubscribes.contains(it)) {
                        userInDatabase.unsubscribes.add(it)
                    }
                }

                // Scalar fields are replaced by the incoming values, whereas the two lists above
                // are only added to.
                userInDatabase.apply {
                    accessToken = userFromSource.accessToken
                    createdAt = userFromSource.createdAt
                    credits = userFromSource.credits
                    email = userFromSource.email
                    fbAccessToken = userFromSource.fbAccessToken
                    fbExpires = userFromSource.fbExpires
                    fbUid = userFromSource.fbUid
                    name = userFromSource.name
                    phone = userFromSource.phone
                    subscriptionExpiresAt = userFromSource.subscriptionExpiresAt
                    productId = userFromSource.productId
                    twOAuthToken = userFromSource.twOAuthToken
                    twUsername = userFromSource.twUsername
                    twOAuthTokenSecret = userFromSource.twOAuthTokenSecret
                    updatedAt = userFromSource.updatedAt
                    username = userFromSource.username
                }

                realm.copyToRealmOrUpdate(userInDatabase)
            } else {
                realm.copyToRealmOrUpdate(userFromSource)
            }

            if (realm.isInTransaction) realm.commitTransaction()
        } catch (t: Throwable) {
            // Cancelling on failure leaves the stored user as it was before the call.
            if (realm.isInTransaction) realm.cancelTransaction()
            Log.d("UserRepository", "error working with Realm instance -- insertOrUpdate")
        } finally {
            realm.close()
        }
    }

    /**
     * Returns null both when no user is stored and when Realm access fails, converting the row
     * with toUser before the instance closes.
     */
    fun loadUser(): PKUser? = try {
        Realm.getDefaultInstance().use { realm ->
            realm.where(UserRealm::class.java).findFirst()?.toUser()
        }
    } catch (t: Throwable) {
        Log.d("UserRepository", "error working with Realm instance -- loadUser")
        null
    }
}
