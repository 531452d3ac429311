/*
 * Extension helpers for hiding the soft keyboard, comparing a date with now, writing and reading
 * nullable values in a Parcel, and changing the close icon and text length of an appcompat
 * SearchView.
 */
package com.quarivel.paperkarma.util

import android.app.Activity
import android.content.Context
import android.os.Parcel
import android.text.InputFilter
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.R
import java.util.Date

/**
 * Returns false when no view has focus; otherwise returns the InputMethodManager result, which
 * uses the focused view's window token.
 */
fun Activity.hideKeyboard(): Boolean {
    val view = currentFocus
    if (view != null) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        return inputMethodManager.hideSoftInputFromWindow(view.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
    }

    return false
}

/**
 * Compares against the clock at call time, so the same Date can switch from true to false later.
 */
fun Date.isInFuture() = this > Date()

/**
 * Writes a flag int (1 or 0) and, only for non-null values, the value; readNullableInteger must
 * read at the same position.
 */
fun Parcel.writeNullableInteger(integer: Int?) {
    if (integer != null) {
        writeInt(1)
        writeInt(integer)
    } else {
        writeInt(0)
    }
}

fun Parcel.writeNullableDate(date: Date?) {
    // Uses -1 instead of a flag to mark null, so one long is written in both cases.
    writeLong(if (date != null) date.time else -1)
}

fun Parcel.writeNullableString(string: String?) {
    if (string != null) {
        writeInt(1)
        writeString(string)
    } else {
        writeInt(0)
    }
}

//================== Parcel ===============================

fun Parcel.readNullableString(): String? {
    // Any flag above 0 means a value follows; when the flag is 0, nothing more is read, matching
    // writeNullableString.
    if (readInt() > 0) {
        return readString()
    }
    return null
}

fun Parcel.readNullableInteger(): Int? {
    if (readInt() > 0) {
        return readInt()
    }
    return null
}

fun Parcel.readNullableDate(): Date? {
    val dateTime = readLong()
    // The -1 sentinel written by writeNullableDate turns back into null here.
    if (dateTime != -1L) {
        return Date(dateTime)
    }
    return null
}

///====================== SearchView ======================================

fun SearchView.setCloseIcon(iconRes: Int): ImageView {
    // Finds the close button through appcompat's internal view id.
    val closeIcon : ImageView = findViewById(R.id.search_close_btn)
    closeIcon.setImageResource(iconRes)
    return closeIcon
}

fun SearchView.setSearchMaxLength(maxLength: Int): TextView {
    val searchText : TextView = findViewById(R.id.search_src_text)
    // Replaces every existing input filter with a single length limit.
    searchText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    return searchText
}
