/*
 * Stores an unsubscribe request as a Realm record keyed by unsubscribeId and maps it to and from
 * the app's PKUnsubscribe model. fromPKUnsubscribe copies the scalar fields directly. It converts
 * the nested mailer address into a MailerAddressRealm and the vote into a VoteRealm, and only when
 * each is present. toPKUnsubscribe walks the same path back, turning the linked records into model
 * objects again. Equality and hashing depend on unsubscribeId alone.
 */
package com.quarivel.paperkarma.repository.realmmodel

import com.quarivel.paperkarma.model.PKUnsubscribe

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

/**
 * Kept open for Realm's proxy subclasses. mailerAddress and vote are links to other Realm record
 * classes rather than embedded values.
 */
open class UnsubscribeRealm: RealmObject() {
    @PrimaryKey
    var unsubscribeId: Int = 0
    var notes: String? = null
    /**
     * state, photoUrl and thumbUrl are non-null, so their put methods take String and not String?.
     */
    var state: String = ""
    var photoUrl: String = ""
    var photoMailUrl: String? = null
    var thumbUrl: String = ""
    var mailerId: Int? = null
    var mailerName: String? = null
    var mailerAddress: MailerAddressRealm? = null
    var sendUrl: String? = null
    var createdAt: Date? = null
    var updatedAt: Date? = null
    var userId: Int? = null
    var archived: Boolean? = null
    var addressUnsub: Int? = null
    var vote: VoteRealm? = null
    var mailerEmail: String? = null
    var mailerPhone: String? = null
    var keycode: String? = null
    var keycodeCustomer: String? = null
    var mailerType: String? = null
    var mailerInstructions: String? = null
    var mailerVerified: Boolean = false

    companion object {
            /**
             * Builds an unmanaged record, so nothing is persisted until a caller writes it into a
             * Realm. The scalar fields are assigned as they arrive, with null kept as null for the
             * nullable ones.
             */
            fun fromPKUnsubscribe(pkUnsub: PKUnsubscribe): UnsubscribeRealm {
                val unsubRealm = UnsubscribeRealm()
                unsubRealm.putUnsubscribeId(pkUnsub.unsubscribeID)
                unsubRealm.putNotes(pkUnsub.notes)
                unsubRealm.putState(pkUnsub.state)
                unsubRealm.putPhotoUrl(pkUnsub.photoUrl)
                unsubRealm.putPhotoMailUrl(pkUnsub.photoMailUrl)
                unsubRealm.putThumbUrl(pkUnsub.thumbUrl)
                unsubRealm.putMailerId(pkUnsub.mailerID)
                unsubRealm.putMailerName(pkUnsub.mailerName)
                // The null check guards the !! below. A missing mailer address leaves the field
                // null instead of throwing, and a present one becomes a new MailerAddressRealm.
                if (pkUnsub.mailerAddress != null)
                    unsubRealm.putMailerAddress(MailerAddressRealm.fromPKAddress(pkUnsub.mailerAddress!!))
                unsubRealm.putSendUrl(pkUnsub.sendUrl)
                unsubRealm.putCreatedAt(pkUnsub.createdAt)
                unsubRealm.putUpdatedAt(pkUnsub.updatedAt)
                unsubRealm.putUserId(pkUnsub.userID)
                unsubRealm.putArchived(pkUnsub.archived)
                unsubRealm.putAddressUnsub(pkUnsub.addressUnsub)
                // Same guard for the vote: a null vote leaves the link null, otherwise
                // VoteRealm.fromVote converts it.
                if (pkUnsub.vote != null)
                    unsubRealm.putVote(VoteRealm.fromVote(pkUnsub.vote!!))
                unsubRealm.putMailerEmail(pkUnsub.mailerEmail)
                unsubRealm.putMailerPhone(pkUnsub.mailerPhone)
                unsubRealm.putKeycode(pkUnsub.keycode)
                unsubRealm.putKeycodeCustomer(pkUnsub.keycodeCustomer)
                unsubRealm.putMailerType(pkUnsub.mailerType)
                unsubRealm.putMailerInstructions(pkUnsub.mailerInstructions)
                unsubRealm.putMailerVerified(pkUnsub.mailerVerified)
                return unsubRealm
            }

            /**
             * Preserves input order and makes one record per element, so an empty list gives an
             * empty list. Duplicate ids yield distinct records that equals considers equal.
             */
            fun fromPKUnsubscribes(pkUnsubscribes: List<PKUnsubscribe>): List<UnsubscribeRealm> {
                val realmUnsubscribes = mutableListOf<UnsubscribeRealm>()
                for (pkUnsub in pkUnsubscribes) {
                    val realmUnsub = fromPKUnsubscribe(pkUnsub)
                    realmUnsubscribes.add(realmUnsub)
                }
                return realmUnsubscribes
            }
        }

    fun putUnsubscribeId(unsubscribeId: Int) {
        this.unsubscribeId = unsubscribeId
    }

    fun putMailerName(mailerName: String?) {
        this.mailerName = mailerName
    }

    fun putSendUrl(sendUrl: String?) {
        this.sendUrl = sendUrl
    }

    fun putCreatedAt(createdAt: Date?) {
        this.createdAt = createdAt
    }

    fun putUpdatedAt(updatedAt: Date?) {
        this.updatedAt = updatedAt
    }

    fun putArchived(archived: Boolean?) {
        this.archived = archived
    }

    fun putAddressUnsub(addressUnsub: Int?) {
        this.addressUnsub = addressUnsub
    }

    fun putMailerEmail(mailerEmail: String?) {
        this.mailerEmail = mailerEmail
    }

    fun putMailerPhone(mailerPhone: String?) {
        this.mailerPhone = mailerPhone
    }

    fun putKeycode(keycode: String?) {
        this.keycode = keycode
    }

    fun putKeycodeCustomer(keycodeCustomer: String?) {
        this.keycodeCustomer = keycodeCustomer
    }

    fun putMailerType(mailerType: String?) {
        this.mailerType = mailerType
    }

    fun putMailerInstructions(mailerInstructions: String?) {
        this.mailerInstructions = mailerInstructions
    }

    fun putMailerVerified(mailerVerified: Boolean) {
        this.mailerVerified = mailerVerified
    }

    fun putNotes(notes: String?) {
        this.notes = notes
    }

    fun putPhotoUrl(photoUrl: String) {
        this.photoUrl = photoUrl
    }

    fun putPhotoMailUrl(photoMailUrl: String?) {
        this.photoMailUrl = photoMailUrl
    }

    fun putState(state: String) {
        this.state = state
    }

    fun putThumbUrl(thumbUrl: String) {
        this.thumbUrl = thumbUrl
    }

    fun putMailerId(mailerId: Int?) {
        this.mailerId = mailerId
    }

    fun putMailerAddress(mailerAddress: MailerAddressRealm?) {
        this.mailerAddress = mailerAddress
    }

    fun putUserId(userId: Int?) {
        this.userId = userId
    }

    fun putVote(vote: VoteRealm?) {
        this.vote = vote
    }

    /**
     * The safe calls keep a null mailer address or vote as null in the model, and convert a
     * present one back into a model object. All twenty-three arguments are positional and must
     * match the PKUnsubscribe constructor order.
     */
    fun toPKUnsubscribe(): PKUnsubscribe {
        return PKUnsubscribe(unsubscribeId, notes, state, photoUrl, photoMailUrl, thumbUrl, mailerId,
            mailerName, mailerAddress?.toPKAddress(), sendUrl, createdAt, updatedAt,
            userId, archived, addressUnsub, vote?.toVote(), mailerEmail, mailerPhone,
            keycode, keycodeCustomer, mailerType, mailerInstructions, mailerVerified)
    }

    /**
     * Compares only unsubscribeId, so two records with id 42 are equal even if their state or
     * notes differ. hashCode returns 42 for both, which stays consistent with equals in hash-based
     * collections.
     */
    override fun equals(other: Any?): Boolean {
        return other is UnsubscribeRealm && (this.unsubscribeId) == other.unsubscribeId
    }

    override fun hashCode(): Int = unsubscribeId
}
