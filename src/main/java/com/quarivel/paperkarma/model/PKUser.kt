/*
 * Models a user account that is both a Gson-mapped data class and a Parcelable. @SerializedName
 * ties properties to snake_case JSON keys. A Parcel holds values but no field names, so
 * writeToParcel and the Parcel constructor must walk all nineteen properties in the same order,
 * using matching write and read calls. Adding, removing or reordering a property means changing
 * both places together.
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

data class PKUser(
        @SerializedName(value = "id") var userID: Int,
        var name: String,
        var email: String,
        var username: String,
        var phone: String?,
        @SerializedName(value = "access_token") var accessToken: String,
        var credits: Int,
        @SerializedName(value = "created_at") var createdAt: Date?,
        @SerializedName(value = "updated_at") var updatedAt: Date?,
        @SerializedName(value = "subscription_expires_at") var subscriptionExpiresAt: Date?,
        @SerializedName(value = "last_product_id") var productId: String?,
        @SerializedName(value = "fb_access_token") var fbAccessToken: String?,
        @SerializedName(value = "fb_expires") var fbExpires: Date?,
        @SerializedName(value = "fb_uid") var fbUID: String?,
        @SerializedName(value = "tw_username") var twUsername: String?,
        @SerializedName(value = "tw_oauth_token") var twOAuthToken: String?,
        @SerializedName(value = "tw_oauth_token_secret") var twOAuthTokenSecret: String?,
        var addresses: MutableList<PKAddress>?,
        var unsubscribes: MutableList<PKUnsubscribe>?

) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PKUser> = object : Parcelable.Creator<PKUser> {
            override fun createFromParcel(source: Parcel): PKUser = PKUser(source)
            override fun newArray(size: Int): Array<PKUser?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(userID)
        writeString(name)
        writeString(email)
        writeString(username)
        // phone is nullable but uses plain writeString, which Parcel allows for null. The
        // constructor reads it with readString and no toString, so a null phone stays null.
        writeString(phone)
        writeString(accessToken)
        writeInt(credits)
        // Each writeNullableDate or writeNullableString here must line up with the
        // readNullableDate or readNullableString at the same position in the Parcel constructor.
        writeNullableDate(createdAt)
        writeNullableDate(updatedAt)
        writeNullableDate(subscriptionExpiresAt)
        writeNullableString(productId)
        writeNullableString(fbAccessToken)
        writeNullableDate(fbExpires)
        writeNullableString(fbUID)
        writeNullableString(twUsername)
        writeNullableString(twOAuthToken)
        writeNullableString(twOAuthTokenSecret)
        // writeTypedList accepts a null list and createTypedArrayList then returns null, so
        // missing addresses or unsubscribes round-trip as null rather than as empty lists.
        writeTypedList(addresses)
        writeTypedList(unsubscribes)
    }

    /**
     * readString returns String?, and Kotlin's toString on a null gives the text "null". As a
     * result, the four non-null string properties receive a string here rather than throwing.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString().toString(),
            source.readString().toString(),
            source.readString().toString(),
            source.readString(),
            source.readString().toString(),
            source.readInt(),
            source.readNullableDate(),
            source.readNullableDate(),
            source.readNullableDate(),
            source.readNullableString(),
            source.readNullableString(),
            source.readNullableDate(),
            source.readNullableString(),
            source.readNullableString(),
            source.readNullableString(),
            source.readNullableString(),
            source.createTypedArrayList(PKAddress.CREATOR),
            source.createTypedArrayList(PKUnsubscribe.CREATOR)
    )
}
