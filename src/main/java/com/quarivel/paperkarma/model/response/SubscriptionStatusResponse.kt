/*
 * Carries subscription status that Gson reads from snake_case keys, and lets it cross Android
 * component boundaries as a Parcelable. writeToParcel writes the six fields in declaration order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order, so both
 * must change together. Strings go through the nullable-string helpers and the two flags through
 * writeValue/readValue, so null survives the trip.
 */
package com.quarivel.paperkarma.model.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.util.readNullableString
import com.quarivel.paperkarma.util.writeNullableString

data class SubscriptionStatusResponse (
        @SerializedName("subscription_expires_at")
        val subscriptionsExpiresAt : String?,
        @SerializedName("subscription_productId")
        val subscriptionProductId: String?,
        @SerializedName("expired")
        val expired : Boolean?,
        @SerializedName("subscription_cancelled")
        val subscriptionCancelled : Boolean?,
        @SerializedName("subscription_price")
        val subscriptionPrice: String?,
        @SerializedName("lifetime_productId")
        val lifetimeProductId: String?
        ): Parcelable {
        /**
         * Order must match writeToParcel exactly; the as? casts give null when a written null flag
         * is read back.
         */
        constructor(parcel: Parcel) : this(
                parcel.readNullableString(),
                parcel.readNullableString(),
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
                parcel.readNullableString(),
                parcel.readNullableString()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeNullableString(subscriptionsExpiresAt)
                parcel.writeNullableString(subscriptionProductId)
                parcel.writeValue(expired)
                parcel.writeValue(subscriptionCancelled)
                parcel.writeNullableString(subscriptionPrice)
                parcel.writeNullableString(lifetimeProductId)
        }

        override fun describeContents(): Int {
                return 0
        }

        /**
         * Named CREATOR so the Android framework finds it when rebuilding instances from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<SubscriptionStatusResponse> {
                override fun createFromParcel(parcel: Parcel): SubscriptionStatusResponse {
                        return SubscriptionStatusResponse(parcel)
                }

                override fun newArray(size: Int): Array<SubscriptionStatusResponse?> {
                        return arrayOfNulls(size)
                }
        }

}
