/*
 * Holds one group of scored Match candidates, parsed with Gson and passed between Android
 * components as a Parcelable. hasWinnerMatch decides whether the best candidate clears the group's
 * quality threshold. The parcel constructor and writeToParcel must read and write the fields in
 * the same order.
 */
package com.quarivel.paperkarma.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class HorusGroup(

    @SerializedName("quality_threshold")
    var qualityThreshold: Float,
    var type: String,
    var best: Match?,
    var all: ArrayList<Match>,

    ) : Parcelable {

    /**
     * A best score of 0.8 against a threshold of 0.75 wins, an equal score also wins, and a null
     * best never does.
     */
    fun hasWinnerMatch(): Boolean {
        return best != null && best!!.score >= qualityThreshold
    }

    constructor(parcel: Parcel) : this(
        parcel.readFloat(),
        parcel.readString().toString(),
        // A presence flag precedes the optional best match
        if (parcel.readInt() > 0) parcel.readParcelable<Match>(Match::class.java.classLoader) else null,
        ArrayList<Match>().apply { parcel.readList(this as MutableList<Any?>, Match::class.java.classLoader) }) {

    }

    /**
     * Writes in the exact order the parcel constructor reads; best is copied to a local so the
     * null check holds for the mutable property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(qualityThreshold)
        parcel.writeString(type)
        val best = best
        if (best != null) {
            parcel.writeInt(1)
            parcel.writeParcelable(best, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeList(all as List<Any?>)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HorusGroup> {
        override fun createFromParcel(parcel: Parcel): HorusGroup {
            return HorusGroup(parcel)
        }

        override fun newArray(size: Int): Array<HorusGroup?> {
            return arrayOfNulls(size)
        }
    }

}
