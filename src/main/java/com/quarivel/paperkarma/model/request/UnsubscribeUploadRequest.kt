/*
 * Describes one unsubscribe upload (mailer, notes, address, image path and optional keycodes) and
 * travels between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * mirror each other field by field, and CREATOR rebuilds instances through that constructor.
 * equals and hashCode cover all seven fields, so any field added later must be handled in all of
 * these places.
 */
package com.quarivel.paperkarma.model.request

import android.os.Parcel
import android.os.Parcelable
import com.quarivel.paperkarma.util.readNullableInteger
import com.quarivel.paperkarma.util.readNullableString
import com.quarivel.paperkarma.util.writeNullableInteger
import com.quarivel.paperkarma.util.writeNullableString

/**
 * addressId is the only non-nullable field; keycode and keycodeCustomer default to null, so
 * callers can leave them out.
 */
class UnsubscribeUploadRequest(
    var mailerId: Int?,
    var mailerName: String?,
    var notes: String?,
    var addressId: Int,
    var imagePath: String?,
    var keycode: String? = null,
    var keycodeCustomer: String? = null
) : Parcelable{


    /**
     * The order must match writeToParcel exactly. addressId uses plain readInt because it cannot
     * be null, and every other field uses the nullable helper paired with its writer; a mismatched
     * pair would misread every later field.
     */
    constructor(source: Parcel) : this(
        source.readNullableInteger(),
        source.readNullableString(),
        source.readNullableString(),
        source.readInt(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes in constructor order, and a new field must go here and into the Parcel constructor at
     * the same position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeNullableInteger(mailerId)
        writeNullableString(mailerName)
        writeNullableString(notes)
        writeInt(addressId)
        writeNullableString(imagePath)
        writeNullableString(keycode)
        writeNullableString(keycodeCustomer)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnsubscribeUploadRequest> = object : Parcelable.Creator<UnsubscribeUploadRequest> {
            override fun createFromParcel(source: Parcel): UnsubscribeUploadRequest {
                return UnsubscribeUploadRequest(source)
            }

            override fun newArray(size: Int): Array<UnsubscribeUploadRequest?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UnsubscribeUploadRequest
        if (mailerId != other.mailerId) return false
        if (mailerName != other.mailerName) return false
        if (notes != other.notes) return false
        if (addressId != other.addressId) return false
        if (imagePath != other.imagePath) return false
        if (keycode != other.keycode) return false
        if (keycodeCustomer != other.keycodeCustomer) return false
        return true
    }

    override fun hashCode(): Int {
        // A null mailerId counts as 0, and addressId is added as its own int value.
        var result = mailerId ?: 0
        result = 31 * result + (mailerName?.hashCode() ?: 0)
        result = 31 * result + (notes?.hashCode() ?: 0)
        result = 31 * result + addressId
        result = 31 * result + (imagePath?.hashCode() ?: 0)
        result = 31 * result + (keycode?.hashCode() ?: 0)
        result = 31 * result + (keycodeCustomer?.hashCode() ?: 0)
        return result
    }
}
