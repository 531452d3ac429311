/*
 * PKUnsubscribe holds one unsubscribe record and its mailer's details, mapped from JSON keys by
 * Gson through the SerializedName annotations. It implements Parcelable so it can be passed
 * between Android components. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order, and CREATOR sends unparcelling to that constructor. sortDate gives the date
 * used to order records.
 */
package com.quarivel.paperkarma.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.util.readNullableDate
import com.quarivel.paperkarma.util.readNullableString
import com.quarivel.paperkarma.util.writeNullableDate
import com.quarivel.paperkarma.util.writeNullableString
import java.util.Date

data class PKUnsubscribe(
    @SerializedName("id") var unsubscribeID: Int,
    var notes: String?,
    var state : String,
    @SerializedName("photo_url") var photoUrl : String,
    @SerializedName("photo_mail_url") var photoMailUrl : String?,
    @SerializedName("thumb_url") var thumbUrl : String,
    @SerializedName("mailer_id") var mailerID : Int?,
    @SerializedName("mailer_name") var mailerName : String?,
    @SerializedName("mailer_address") var mailerAddress : PKAddress?,
    @SerializedName("send_url") var sendUrl : String?,
    @SerializedName("created_at") var createdAt : Date?,
    @SerializedName("updated_at") var updatedAt : Date?,
    @SerializedName("user_id") var userID : Int?,
    var archived : Boolean?,
    @SerializedName("address_unsub") var addressUnsub : Int?,
    var vote : Vote?,
    @SerializedName("mailer_email") var mailerEmail : String?,
    @SerializedName("mailer_phone") var mailerPhone : String?,
    var keycode : String?,
    @SerializedName("keycode_customer") var keycodeCustomer : String?,
    @SerializedName("mailer_type") var mailerType : String?,
    @SerializedName("mailer_instructions") var mailerInstructions : String?,
    @SerializedName("mailer_verified") var mailerVerified : Boolean
) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later field. For non-null String fields, readString().toString() turns a null
     * read into the text "null" rather than failing.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readNullableString(),
        source.readString().toString(),
        source.readString().toString(),
        source.readNullableString(),
        source.readString().toString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readNullableString(),
        source.readInt().let { if (it > 0) source.readParcelable<PKAddress>(PKAddress::class.java.classLoader) else null },
        source.readNullableString(),
        source.readNullableDate(),
        source.readNullableDate(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readInt().let { if (it > 0) source.readParcelable<Vote>(Vote::class.java.classLoader) else null },
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readNullableString(),
        source.readValue(Boolean::class.java.classLoader) as Boolean
    )

    /**
     * Returns 0, so no special contents such as file descriptors are flagged.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(unsubscribeID)
        writeNullableString(notes)
        writeString(state)
        writeString(photoUrl)
        writeNullableString(photoMailUrl)
        writeString(thumbUrl)
        // writeValue stores a type tag with the value, so a null Int round-trips and the
        // constructor's readValue cast returns null.
        writeValue(mailerID)
        writeNullableString(mailerName)
        // A leading 1/0 marks whether the parcelable follows
        if (mailerAddress != null) {
            writeInt(1)
            writeParcelable(mailerAddress, 0)
        } else {
            writeInt(0)
        }
        // The 1/0 flag before mailerAddress tells the constructor whether a PKAddress follows; on
        // 0 nothing more is read for that field.
        writeNullableString(sendUrl)
        writeNullableDate(createdAt)
        writeNullableDate(updatedAt)
        writeValue(userID)
        writeValue(archived)
        writeValue(addressUnsub)
        // Uses the same flag scheme as mailerAddress: 1 means a Vote parcelable follows, and 0
        // means the constructor yields null without reading one.
        if (vote != null) {
            writeInt(1)
            writeParcelable(vote, 0)
        } else {
            writeInt(0)
        }
        writeNullableString(mailerEmail)
        writeNullableString(mailerPhone)
        writeNullableString(keycode)
        writeNullableString(keycodeCustomer)
        writeNullableString(mailerType)
        writeNullableString(mailerInstructions)
        // mailerVerified is a non-null Boolean but still goes through writeValue, which matches
        // the readValue cast to Boolean in the constructor.
        writeValue(mailerVerified)
    }

    /**
     * Returns updatedAt when it is set, otherwise PKUnsubscribeWrapper.date1970. createdAt is
     * never consulted, so a record with no update date gets the fallback even if it has a creation
     * date.
     */
    fun sortDate(): Date {
        if (updatedAt != null) {
            return updatedAt!!
        }
        return PKUnsubscribeWrapper.date1970
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PKUnsubscribe> = object : Parcelable.Creator<PKUnsubscribe> {
            override fun createFromParcel(source: Parcel): PKUnsubscribe = PKUnsubscribe(source)

            // Returns an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<PKUnsubscribe?> = arrayOfNulls(size)
        }
    }
}
