/*
 * Wraps a list of PKUnsubscribe items so the whole list can travel through an Android Parcel as
 * one object, and offers a date to sort wrappers by. writeToParcel stores the list with writeList
 * and the Parcel constructor reads it back with readList, so both sides depend on that single-list
 * layout.
 */
package com.quarivel.paperkarma.model

import android.os.Parcel
import android.os.Parcelable
import com.quarivel.paperkarma.util.DateHelper
import java.util.Date

class PKUnsubscribeWrapper : Parcelable {
    var items = ArrayList<PKUnsubscribe>()

    constructor()

    constructor(items: ArrayList<PKUnsubscribe>) {
        this.items = items
    }

    constructor(source: Parcel) : this(
        ArrayList<PKUnsubscribe>().apply {
            source.readList(
                this as MutableList<Any?>,
                PKUnsubscribe::class.java.classLoader
            )
        }

    )

    companion object {
        val date1970 = DateHelper.formatter().parse("1970-01-01T07:00:00Z")

        @JvmField
        val CREATOR: Parcelable.Creator<PKUnsubscribeWrapper> = object : Parcelable.Creator<PKUnsubscribeWrapper> {
            override fun createFromParcel(source: Parcel): PKUnsubscribeWrapper = PKUnsubscribeWrapper(source)
            override fun newArray(size: Int): Array<PKUnsubscribeWrapper?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Looks only at the first item. An empty list or a null updatedAt falls back to date1970, so
     * such wrappers sort with that fixed early date.
     */
    fun sortDate(): Date {
        return this.items.firstOrNull()?.updatedAt ?: date1970
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeList(items as List<Any?>)
    }
}
