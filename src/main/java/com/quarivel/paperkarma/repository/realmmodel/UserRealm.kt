/*
 * Stores a PKUser as a Realm object and converts it back. fromUser copies each scalar field one by
 * one and turns the address and unsubscribe lists into AddressRealm and UnsubscribeRealm entries.
 * toUser does the reverse, mapping each stored entry through toPKAddress or toPKUnsubscribe.
 * Identity rests on userId alone, which is both the Realm primary key and the basis of equals and
 * hashCode.
 */
package com.quarivel.paperkarma.repository.realmmodel

import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.PKUser
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Realm needs an open class with a no-argument constructor so it can subclass and instantiate it
 * itself.
 */
open class UserRealm() : RealmObject() {
    /**
     * Writing a second user with the same userId targets the same stored record rather than a new
     * one.
     */
    @PrimaryKey
    var userId: Int = 0
    var name: String = ""
    var email: String = ""
    var username: String = ""
    var accessToken: String = ""
    var credits: Int = 0
    var phone: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var subscriptionExpiresAt: Date? = null
    var productId: String? = null
    var fbAccessToken: String? = null
    var fbExpires: Date? = null
    var fbUid: String? = null
    var twUsername: String? = null
    var twOAuthToken: String? = null
    var twOAuthTokenSecret: String? = null
    /**
     * The setter is private, so the list object is never replaced; fromUser fills it through
     * addAll instead.
     */
    var addresses: RealmList<AddressRealm> = RealmList()
        private set
    var unsubscribes: RealmList<UnsubscribeRealm> = RealmList()
        private set

    /**
     * Two users with the same userId compare equal even if every other field differs; hashCode
     * returns the id, so it stays consistent with this.
     */
    override fun equals(other: Any?): Boolean = other is UserRealm && userId == other.userId
    override fun hashCode(): Int = userId

    /**
     * Each stored list is mapped into a new mutable list, so changes to the returned PKUser's
     * lists do not touch the Realm lists.
     */
    fun toUser() = PKUser(userId, name, email, username, phone, accessToken, credits, createdAt, updatedAt, subscriptionExpiresAt, productId, fbAccessToken, fbExpires, fbUid, twUsername, twOAuthToken, twOAuthTokenSecret, addresses.map { address -> address.toPKAddress() }.toMutableList(), unsubscribes.map { unsubscribe -> unsubscribe.toPKUnsubscribe() }.toMutableList())

    companion object {
        fun fromUser(user: PKUser): UserRealm {
            return UserRealm().apply {
                userId = user.userID
                name = user.name
                email = user.email
                username = user.username
                accessToken = user.accessToken
                credits = user.credits
                phone = user.phone
                createdAt = user.createdAt
                updatedAt = user.updatedAt
                subscriptionExpiresAt = user.subscriptionExpiresAt
                productId = user.productId
                fbAccessToken = user.fbAccessToken
                fbExpires = user.fbExpires
                fbUid = user.fbUID
                twUsername = user.twUsername
                twOAuthToken = user.twOAuthToken
                twOAuthTokenSecret = user.twOAuthTokenSecret

                // A null list on the PKUser becomes an empty stored list, so toUser later returns
                // an empty list rather than null.
                addresses.addAll(AddressRealm.fromPKAddresses(user.addresses ?: ArrayList<PKAddress>()))
                unsubscribes.addAll(UnsubscribeRealm.fromPKUnsubscribes(user.unsubscribes ?: ArrayList<PKUnsubscribe>()))
            }
        }
    }
}
