/*
 * Holds a postal address that Gson builds from JSON and that Android passes between components as
 * a Parcelable. Parceling is symmetric: writeToParcel writes each field in a fixed order, and the
 * Parcel constructor reads them back in that same order. displayAddress and displayName turn the
 * stored parts into text for display.
 */
package com.quarivel.paperkarma.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.api.shared.gson.GsonAddressDeserialiser
import com.quarivel.paperkarma.util.readNullableDate
import com.quarivel.paperkarma.util.readNullableInteger
import com.quarivel.paperkarma.util.readNullableString
import com.quarivel.paperkarma.util.writeNullableDate
import com.quarivel.paperkarma.util.writeNullableInteger
import com.quarivel.paperkarma.util.writeNullableString
import java.util.Date

/**
 * Gson hands this type to GsonAddressDeserialiser rather than using its default reflective
 * mapping.
 */
@JsonAdapter(GsonAddressDeserialiser::class)
data class PKAddress(

    @SerializedName("id")
    var addressID: Int,

    var address1: String?,
    var city: String?,
    var state: String?,

    @SerializedName("postal_code")
    var postalCode: String?,

    @SerializedName("addressable_id")
    var addressableId: Int?,

    @SerializedName("addressable_type")
    var addressableType: String?,

    var name: String?,

    @SerializedName("deleted_at")
    var deletedAt: Date?,

    var address2: String?,

    var lat: Double?,

    @SerializedName("lon")
    var lng: Double?,

    var oops: Boolean,

    var dma: Boolean


) : Parcelable {

    /**
     * The name CREATOR makes Kotlin emit a static CREATOR field, which Android looks up when it
     * unparcels this class.
     */
    companion object CREATOR : Parcelable.Creator<PKAddress> {

        override fun createFromParcel(parcel: Parcel): PKAddress = PKAddress(parcel)

        override fun newArray(size: Int): Array<PKAddress?> = arrayOfNulls(size)

    }

    /**
     * Empty or missing parts are skipped, e.g. "1 Main St", "Apt 2", "Springfield", "IL", "62701"
     * gives "1 Main St, Apt 2, Springfield, IL 62701", and "", null, "Springfield", "IL", null
     * gives "Springfield, IL".
     */
    fun displayAddress(): String {

        val builder = StringBuilder()

        if (!address1.isNullOrEmpty()) {
            builder.append(address1)
        }

        if (!address2.isNullOrEmpty()) {
            builder.append(", $address2")
        }

        if (!city.isNullOrEmpty()) {
            builder.append(", $city")
        }

        // State and postal code are joined by a space, not a comma, so only postalCode "62701"
        // yields just "62701".
        val statePostalCode = listOf(state, postalCode).filterNot { it.isNullOrEmpty() }.joinToString(" ")
        if (statePostalCode.isNotEmpty()) {
            builder.append(", $statePostalCode")
        }

        // If address1 is empty, the text starts with a separator, e.g. ", Apt 2". Only that one
        // leading ", " is stripped, giving "Apt 2".
        return builder.removePrefix(", ").toString()

    }

    fun displayName(): String {

        // A null name becomes "", and an empty name is returned as "".
        return if (name != null) this.name!! else ""

    }


    /**
     * The write order must match the read order in constructor(parcel) field for field. A new
     * field has to be added at the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeInt(this.addressID)
        parcel.writeNullableString(this.address1)
        parcel.writeNullableString(this.city)
        parcel.writeNullableString(this.state)
        parcel.writeNullableString(this.postalCode)
        parcel.writeNullableInteger(this.addressableId)
        parcel.writeNullableString(this.addressableType)
        parcel.writeString(this.name)
        parcel.writeNullableDate(this.deletedAt)
        parcel.writeNullableString(this.address2)
        // writeValue tags each value with its type, so a null lat or lng survives the round trip.
        parcel.writeValue(this.lat)
        parcel.writeValue(this.lng)
        parcel.writeValue(this.oops)
        parcel.writeValue(this.dma)

    }

    override fun describeContents(): Int = 0

    /**
     * oops and dma are cast with a plain as Boolean, so they rely on writeToParcel having stored
     * non-null Booleans.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readNullableString(),
        parcel.readNullableString(),
        parcel.readNullableString(),
        parcel.readNullableString(),
        parcel.readNullableInteger(),
        parcel.readNullableString(),
        parcel.readString(),
        parcel.readNullableDate(),
        parcel.readNullableString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean
    )

}
