/*
 * Holds the outcome of a Horus lookup: the Flow that produced it, an optional HorusGroup result
 * and an optional selected Match. It implements Parcelable by hand, so writeToParcel and the
 * Parcel constructor must handle the fields in the same order. empty() builds a NoResults
 * placeholder around a HorusGroup with no matches.
 */
package com.quarivel.paperkarma.model.ui

import android.os.Parcel
import android.os.Parcelable
import com.quarivel.paperkarma.model.HorusGroup
import com.quarivel.paperkarma.model.Match

class HorusState(var flow: Flow, var horusResult: HorusGroup?) : Parcelable {

    var selectedMatch: Match? = null

    /**
     * Also sets selectedMatch; the Parcel constructor delegates here.
     */
    constructor(flow: Flow, horusResult: HorusGroup?, selectedMatch: Match?) : this(flow, horusResult) {
        this.selectedMatch = selectedMatch
    }

    /**
     * Null when horusResult is null; otherwise the group's best.
     */
    fun best() = horusResult?.best

    companion object {
        val UNDEFINED_TYPE = "undefined"
        val UNDEFINED_THRESHOLD = 10000.0f
        /**
         * Gives callers a non-null horusResult built from the undefined threshold and type, a null
         * third argument and an empty match list.
         */
        fun empty() : HorusState {
            val dummyHorusGroup = HorusGroup(
                HorusState.UNDEFINED_THRESHOLD,
                HorusState.UNDEFINED_TYPE,
                null,
                ArrayList<Match>())
            return HorusState(
                HorusState.Flow.NoResults,
                dummyHorusGroup
            )
        }

        // Parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<HorusState> = object : Parcelable.Creator<HorusState> {

            override fun createFromParcel(source: Parcel): HorusState = HorusState(source)

            override fun newArray(size: Int): Array<HorusState?> = arrayOfNulls(size)
        }
    }

    enum class Flow {
        Best, // match
        FromListOfResults,
        FromSelectManual,
        NoResults
    }

    /**
     * Reads in writeToParcel's order: the Flow, then for each nullable field an int flag, followed
     * by the object only when that flag is positive.
     */
    constructor(source: Parcel) : this(
        source.readSerializable() as Flow,
        (if (source.readInt() > 0) source.readParcelable<HorusGroup>(HorusGroup::class.java.classLoader) else null),
        (if (source.readInt() > 0) source.readParcelable<Match>(Match::class.java.classLoader) else null)

    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(this.flow)
        // A 1 or 0 marker precedes each nullable field so the reader knows whether a Parcelable
        // follows; a lone 0 means null.
        if (this.horusResult != null) {
            dest.writeInt(1)
            dest.writeParcelable(this.horusResult, 0)
        } else dest.writeInt(0)
        if (selectedMatch != null) {
            dest.writeInt(1)
            dest.writeParcelable(selectedMatch, 0)
        } else dest.writeInt(0)
    }
}
