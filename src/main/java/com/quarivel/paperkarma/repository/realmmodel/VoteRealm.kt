/*
 * Stores a Vote as a Realm object: fromVote copies its six fields into a new VoteRealm, and toVote
 * builds a Vote from them. Equality and hashing use id only.
 */
package com.quarivel.paperkarma.repository.realmmodel

import com.quarivel.paperkarma.model.Vote
import io.realm.RealmObject
import java.util.Date

open class VoteRealm() : RealmObject() {
    var id: Int = 0
    /**
     * The default is 1970 milliseconds after the epoch; fromVote overwrites it.
     */
    var createdAt: Date = Date(1970)
    var good: Boolean = false
    var mailerId: Int = 0
    var signalType: Int = 0
    var unsubscribeId: Int = 0

    override fun equals(other: Any?): Boolean = other is VoteRealm && id == other.id
    override fun hashCode(): Int = id

    fun toVote() = Vote(createdAt, good, id, mailerId, signalType, unsubscribeId)

    companion object {
        fun fromVote(vote: Vote): VoteRealm {
            return VoteRealm().apply {
                id = vote.id
                createdAt = vote.createdAt
                good = vote.good
                mailerId = vote.mailerId
                signalType = vote.signalType
                unsubscribeId = vote.unsubscribeId
            }
        }
    }
}
