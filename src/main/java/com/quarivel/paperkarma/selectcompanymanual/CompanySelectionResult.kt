/*
 * Parcelable result of a manual company selection, holding an optional Match and a ChooseCompany
 * reason so that it can travel in an Intent extra.
 */
package com.quarivel.paperkarma.selectcompanymanual

import android.os.Parcel
import android.os.Parcelable
import com.quarivel.paperkarma.model.Match

class CompanySelectionResult(val match: Match?, val chooseCompany: ChooseCompany) :
  Parcelable {

  /**
   * Fields are read in the order writeToParcel writes them: the Match first, then the enum
   * ordinal, mapped back through values(). Reordering the constants would change what a stored
   * ordinal decodes to.
   */
  constructor(source: Parcel) : this(source.readParcelable<Match>(Match::class.java.classLoader),
    ChooseCompany.values()[source.readInt()])

  override fun writeToParcel(dest: Parcel, flags: Int) {
    with(dest) {
      writeParcelable(match, 0)
      writeInt(chooseCompany.ordinal)
    }
  }

  override fun describeContents() = 0

  enum class ChooseCompany {
    NOT_SET,
    NO_MANUAL_CHOICE,
    FROM_NEW_COMPANY_ENTRY,
    FROM_DEFAULT_LIST,
    FROM_SEARCH,
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<CompanySelectionResult> {
      override fun createFromParcel(source: Parcel): CompanySelectionResult {
        return CompanySelectionResult(source)
      }

      override fun newArray(size: Int): Array<CompanySelectionResult?> {
        return arrayOfNulls(size)
      }
    }
  }
}
