/*
 * Describes one candidate company with its match score, mailer type, contact details and verified
 * flag, deserialized by Gson and passed around as a Parcelable. The nullable strings go through
 * the readNullableString and writeNullableString helpers, so reads and writes must stay paired in
 * the same order.
 */
package com.quarivel.paperkarma.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.util.readNullableString
import com.quarivel.paperkarma.util.writeNullableString

data class Match(

        val text: String,
        val score: Float,
        val id: Int = 0,

        @SerializedName("mailer_type")
        var mailerType: String?,

        val phone: String?,
        val instructions: String?,
        val verified: Boolean

) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; verified comes back as a boxed
     * value and is cast to Boolean.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readNullableString(),
        parcel.readNullableString(),
        parcel.readNullableString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeFloat(score)
        parcel.writeInt(id)
        parcel.writeNullableString(mailerType)
        parcel.writeNullableString(phone)
        parcel.writeNullableString(instructions)
        // writeValue stores a type tag with the Boolean, which readValue in the parcel constructor
        // needs in order to rebuild it.
        parcel.writeValue(verified)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Match> {
        override fun createFromParcel(parcel: Parcel): Match {
            return Match(parcel)
        }

        override fun newArray(size: Int): Array<Match?> {
            return arrayOfNulls(size)
        }

        /**
         * Both are -1, which differs from the default id of 0 and from the zero score that
         * ManualCompanySearchMatch assigns.
         */
        val UNDEFINED_ID = -1
        val UNDEFINED_SCORE = -1F
    }

}
