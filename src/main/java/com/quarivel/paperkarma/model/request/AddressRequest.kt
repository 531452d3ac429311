/*
 * Holds an address as nullable fields. It turns the non-null text fields into bracketed form
 * parameters and moves itself between Android components through a Parcel. The Parcel constructor
 * reads the fields back in the order writeToParcel writes them, and CREATOR calls that
 * constructor, so the three must change together. equals and hashCode compare all seven fields,
 * addressId included, although formData never sends addressId.
 */
package com.quarivel.paperkarma.model.request

import android.os.Parcel
import android.os.Parcelable
import com.quarivel.paperkarma.util.readNullableString
import com.quarivel.paperkarma.util.writeNullableString

class AddressRequest(
    var addressId: Int?,
    var address1: String?,
    var address2: String?,
    var city: String?,
    var state: String?,
    var postalCode: String?,
    var name: String?
) : Parcelable {
    /**
     * Builds a request that names an existing address by id alone; its formData returns an empty
     * map because every text field is null.
     */
    constructor(addressId: Int?) : this(addressId, null, null, null, null, null, null)

    /**
     * Reads must follow the exact order and kind of the writes in writeToParcel, since a reordered
     * or added field would shift every later value; addressId goes through readValue so it can
     * come back as null.
     */
    constructor(source: Parcel) : this(
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString()
    )

    /**
     * A field is added only when non-null, so a missing key means null while an empty string is
     * still sent; for example city "Lyon" with all else null yields the single entry
     * address[city]=Lyon.
     */
    fun formData(): Map<String, String> = HashMap<String, String>().apply {
        address1?.let { put("address[address1]", it) }
        address2?.let { put("address[address2]", it) }
        city?.let { put("address[city]", it) }
        state?.let { put("address[state]", it) }
        postalCode?.let { put("address[postal_code]", it) }
        name?.let { put("address[name]", it) }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(addressId)
        writeNullableString(address1)
        writeNullableString(address2)
        writeNullableString(city)
        writeNullableString(state)
        writeNullableString(postalCode)
        writeNullableString(name)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AddressRequest
        if (addressId != other.addressId) return false
        if (address1 != other.address1) return false
        if (address2 != other.address2) return false
        if (city != other.city) return false
        if (state != other.state) return false
        if (postalCode != other.postalCode) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        // A null addressId counts as 0 and each null text field adds 0, which keeps the hash
        // consistent with equals treating two nulls as equal.
        var result = addressId ?: 0
        result = 31 * result + (address1?.hashCode() ?: 0)
        result = 31 * result + (address2?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + (state?.hashCode() ?: 0)
        result = 31 * result + (postalCode?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressRequest> = object : Parcelable.Creator<AddressRequest> {
            override fun createFromParcel(source: Parcel): AddressRequest {
                return AddressRequest(source)
            }

            override fun newArray(size: Int): Array<AddressRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
