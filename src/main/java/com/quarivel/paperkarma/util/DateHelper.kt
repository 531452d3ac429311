package com.quarivel.paperkarma.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Date formats of the app. Every access returns a new formatter, because SimpleDateFormat is not
 * thread-safe.
 */
object DateHelper {

    private const val apiDatePattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    private const val isoDatePattern = "yyyy-MM-dd'T'HH:mm:ssXXX"

    /**
     * Dates sent and returned by the API, in UTC, e.g. "2019-03-04T12:34:56.000Z".
     */
    val dateFormatter: DateFormat
        get() = utcFormat(apiDatePattern)

    /**
     * The stored last-sync date (PKPrefs.getFetchedSince / setFetchedSince).
     */
    val dateFormatterFetchedSince: DateFormat
        get() = utcFormat(apiDatePattern)

    /**
     * Dates of the subscription service responses, e.g. "2019-03-04T12:34:56Z".
     */
    val subscriptionFormatter: DateFormat
        get() = utcFormat(isoDatePattern)

    /**
     * ISO 8601 without fractions, e.g. "1970-01-01T07:00:00Z".
     */
    fun formatter(): DateFormat = utcFormat(isoDatePattern)

    /**
     * ISO 8601 dates of the subscription status, e.g. subscription_expires_at.
     */
    fun isoFormatter(): DateFormat = utcFormat(isoDatePattern)

    /**
     * Dates shown to the user, in the device's locale and time zone.
     */
    fun getDateFormat(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    private fun utcFormat(pattern: String): DateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
