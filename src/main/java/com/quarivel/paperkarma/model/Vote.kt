/*
 * Represents one vote record that Gson builds through VoteJsonDeserialiser and that Android
 * components pass around as a Parcelable. All six properties are read-only and are set by one of
 * three constructors: a copy constructor, a field-by-field constructor, and a Parcel constructor
 * that delegates to the field-by-field one. equals and hashCode use the same six fields, so votes
 * with equal values behave as the same key in sets and maps.
 */
package com.quarivel.paperkarma.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.api.shared.gson.VoteJsonDeserialiser
import java.util.Date

@JsonAdapter(VoteJsonDeserialiser::class)
class Vote : Parcelable {
    /**
     * Assigns references, so the copy and the original share the same mutable createdAt Date
     * instance.
     */
    constructor(vote: Vote) {
        this.createdAt = vote.createdAt
        this.good = vote.good
        this.id = vote.id
        this.mailerId = vote.mailerId
        this.signalType = vote.signalType
        this.unsubscribeId = vote.unsubscribeId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other?.javaClass != javaClass) return false

        other as Vote

        if (createdAt != other.createdAt) return false
        if (good != other.good) return false
        if (id != other.id) return false
        if (mailerId != other.mailerId) return false
        if (signalType != other.signalType) return false
        if (unsubscribeId != other.unsubscribeId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = createdAt.hashCode()
        result = 31 * result + good.hashCode()
        // Each Int field is its own hash and is added directly. The multiply-by-31 arithmetic
        // wraps silently on overflow.
        result = 31 * result + id
        result = 31 * result + mailerId
        result = 31 * result + signalType
        result = 31 * result + unsubscribeId
        return result
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Vote> = object : Parcelable.Creator<Vote> {
            override fun createFromParcel(source: Parcel): Vote = Vote(source)
            override fun newArray(size: Int): Array<Vote?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    @SerializedName(value = "created_at") val createdAt: Date
    val good: Boolean
    val id: Int
    @SerializedName(value = "mailer_id") val mailerId: Int
    @SerializedName(value = "signal_type") val signalType: Int
    @SerializedName(value = "unsubscribe_id")  val unsubscribeId: Int

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // The Parcel constructor reads the six fields back in this order.
        writeLong(createdAt.time)
        // Parcel has no boolean write here, so good is stored as 1 or 0, and the reader treats
        // only 1 as true.
        writeInt(if (good) 1 else 0)
        writeInt(id)
        writeInt(mailerId)
        writeInt(signalType)
        writeInt(unsubscribeId)
    }

    /**
     * The Parcel constructor passes its reads as arguments, which Kotlin evaluates left to right.
     * Each read therefore fills the parameter at its position, and that order must stay aligned
     * with writeToParcel.
     */
    constructor(
            createdAt: Date,
            good: Boolean,
            id: Int,
            mailerId: Int,
            signalType: Int,
            unsubscribeId: Int) {
        this.createdAt = createdAt
        this.good = good
        this.id = id
        this.mailerId = mailerId
        this.signalType = signalType
        this.unsubscribeId = unsubscribeId
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
            Date(parcel.readLong()), parcel.readInt() == 1, parcel.readInt(),
            parcel.readInt(), parcel.readInt(), parcel.readInt())
}
