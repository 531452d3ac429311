/*
 * Stores and reads app settings in one private SharedPreferences file named by PREFS_NAME, through
 * companion functions that each open that file from the application instance. Setters mostly write
 * with apply, which updates the in-memory copy at once and persists in the background, while the
 * clearing functions use commit instead. Enum settings are stored as ordinals and mapped back by
 * hand, the subscription status is kept as a Gson JSON string, and the last-sync date is kept as
 * text from DateHelper's fetched-since formatter. Reading the post-migration flag clears it, so
 * getFetchedSince acts on it only once.
 */
package com.quarivel.paperkarma.util

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.model.response.SubscriptionStatusResponse
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import java.text.ParseException
import java.util.Date

class PKPrefs {
    companion object
    {
        // Every accessor opens the preferences through getPrefsName, so all keys live in this one
        // file and clearAllPrefs wipes all of them together.
        private val PREFS_NAME = "paperkarma-shared-prefs"
        // Value returned by getDefaultAddressId when no default address was saved.
        private val NO_ADDRESS_ID = 0
        // Stored ordinal assumed when no sort option was saved; both sort getters map it to their
        // first choice, AtoZ for addresses and NewestUpdate for unsubscribes.
        private val DEFAULT_SORT_ORDER = 0

        fun getPrefsName(): String {
            return PREFS_NAME
        }

        fun getNoAddressId(): Int {
            return NO_ADDRESS_ID
        }

        fun getDefaultSortOrder(): Int {
            return DEFAULT_SORT_ORDER
        }

        // Sets the one-shot flag consumed by isRequiresFreshDataFetchAfterMigration; setting it
        // true makes the next getFetchedSince fall back to Date(1970L).
        fun setRequiresFreshDataFetchAfterMigration(requiresFreshDataFetch: Boolean) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putBoolean(Constants.requiresFreshDataFetchKey, requiresFreshDataFetch)
            editor.apply()
        }

        fun setUnsubscribeSortingOption(sortingOptions: UnsubscribeRepository.SortingOptions) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // Persists the enum's ordinal, which getUnsubscribeSortingOption turns back into a
            // constant by matching 0 to 3 explicitly.
            editor.putInt(Constants.sortingOptionsKey, sortingOptions.ordinal)
            editor.apply()
        }

        fun setSubscriptionStatus(status: SubscriptionStatusResponse) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // serializeNulls keeps null fields as explicit JSON nulls instead of dropping them;
            // getSubscriptionStatus reads the string back with a default Gson.
            val statusJson = GsonBuilder().apply { serializeNulls() }.create().toJson(status)
            editor.putString(Constants.subscriptionStatusKey, statusJson)
            editor.apply()
        }

        fun setAuthToken(token: String) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // The token is stored under the same constant that is used as the access-token header
            // name.
            editor.putString(Constants.accessTokenHeader, token)
            editor.apply()
        }

        fun clearProductId() {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            editor.remove(Constants.purchasedProductIdKey);
            // commit writes synchronously before returning, unlike the apply calls in the setters,
            // so the removal is on disk when this function returns.
            editor.commit()
        }

        fun clearAllPrefs() {
            val pkApplication = PaperKarmaApplication.getInstance()

            // Removes every key in the file, including the auth token, sort options, sync date and
            // migration flag; commit blocks until the change is written.
            pkApplication.getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit()
        }

        fun getAddressSortOrder(): AddressRepository.SortingOptions {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val sortOrder = settings.getInt(Constants.addressSortingOptionsKey, getDefaultSortOrder())
            var sortingOption: AddressRepository.SortingOptions = AddressRepository.SortingOptions.AtoZ

            // Only ordinals 0 and 1 are mapped; any other stored number, for example 5, leaves the
            // AtoZ value set above.
            when (sortOrder) {
                0 -> sortingOption = AddressRepository.SortingOptions.AtoZ
                1 -> sortingOption = AddressRepository.SortingOptions.ZtoA
            }

            return sortingOption
        }

        fun getMinAppSupportedVersion(): String? {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val appVersion = settings.getString(Constants.minAppSupportedVersionKey, "")

            // An absent key and a stored empty string both yield null, so callers cannot tell them
            // apart.
            if (TextUtils.isEmpty(appVersion)) {
                return null
            }

            return appVersion
        }

        fun getDefaultAddressId(): Int {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            // Returns NO_ADDRESS_ID, which is 0, when no default was saved.
            return settings.getInt(Constants.defaultAddressKey, getNoAddressId())
        }

        fun getDoubleSubscriptionDialogShownCount(): Int {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            // Yields 0 until incrementDoubleSubscriptionDialogShownCount has stored a value.
            return settings.getInt(Constants.doubleSubscriptionDialogShownKey, 0)
        }

        fun isGallerySupportEnabled(): Boolean {
            val settings = PaperKarmaApplication.getInstance()
                    .getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)

            return settings.getBoolean(Constants.gallerySupportKey, false)
        }

        fun getFetchedSince(): Date {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            // The stored string is read before the flag check, but it is ignored whenever the flag
            // was set.
            val lastSyncAsString = settings.getString(Constants.lastSyncDateKey, "")

            // This call clears the migration flag as a side effect, so only the first
            // getFetchedSince after the flag was set takes this branch; the branch does not return
            // and falls through to the final Date(1970L).
            if (isRequiresFreshDataFetchAfterMigration()) {
                // Just use the oldest date supported by PK to fetch all the subscriptions
                // from
                setFetchedSince(Date(1970L))

                Log.d("PaperKarma", "storeRequiresFreshDataFetchAfterMigration using 1970")
            } else if (!TextUtils.isEmpty(lastSyncAsString)) {
                // A ParseException overwrites the bad value with the fallback date, so later calls
                // parse that instead of failing again; the code then falls through to return
                // Date(1970L).
                try {

                    // Parses with the same formatter that setFetchedSince writes with, so a value
                    // stored by this class round-trips.
                    val parseDate = DateHelper.dateFormatterFetchedSince
                            .parse(lastSyncAsString)

                    return parseDate

                } catch (e: ParseException) {
                    // Malformed format. Just use the oldest date supported by PK
                    setFetchedSince(Date(1970L))
                }
            }

            // Nothing usable was stored. Just use the oldest date supported by PK to fetch
            // all the subscriptions from
            return Date(1970L)
        }

        fun shouldOpenCameraOnStart(): Boolean {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            return settings.getBoolean(Constants.openCameraOnStartKey, false)
        }

        fun getLifetimeProductId(): String {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val productId = settings.getString(Constants.purchasedLifetimeProductIdKey, "")
            // getString returns its non-null default when the key is absent, so this yields an
            // empty string when no lifetime product was saved.
            return productId!!
        }

        fun getProductId(): String {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val productId = settings.getString(Constants.purchasedProductIdKey, "")
            // Yields an empty string when no product was saved or after clearProductId removed it.
            return productId!!
        }

        fun isRequiresFreshDataFetchAfterMigration(): Boolean {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val requiresFreshDataFetch = settings.getBoolean(Constants.requiresFreshDataFetchKey, false)

            // Reading the flag consumes it: a true value is written back as false before true is
            // returned, so a second call returns false.
            if (requiresFreshDataFetch) {
                setRequiresFreshDataFetchAfterMigration(!requiresFreshDataFetch)
            }

            return requiresFreshDataFetch
        }

        fun getUnsubscribeSortingOption(): UnsubscribeRepository.SortingOptions {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val sortOrder = settings.getInt(Constants.sortingOptionsKey, getDefaultSortOrder())
            var sortingOption = UnsubscribeRepository.SortingOptions.NewestUpdate

            // Ordinals 0 to 3 map to the four options; a missing key reads as DEFAULT_SORT_ORDER,
            // which is 0, and any other number keeps NewestUpdate.
            when (sortOrder) {
                0 -> sortingOption = UnsubscribeRepository.SortingOptions.NewestUpdate
                1 -> sortingOption = UnsubscribeRepository.SortingOptions.OldestUpdate
                2 -> sortingOption = UnsubscribeRepository.SortingOptions.AtoZ
                3 -> sortingOption = UnsubscribeRepository.SortingOptions.ZtoA
            }

            return sortingOption
        }

        fun getSubscriptionStatus(): SubscriptionStatusResponse? {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)

            // Does the stored prefs contain any data stored by PK backend?
            if (settings.contains(Constants.subscriptionStatusKey)) {
                val statusAsJson = settings.getString(Constants.subscriptionStatusKey, "")

                try {
                    // Malformed JSON is caught and logged and ends in the null return below, so
                    // callers get the same result as when nothing was stored.
                    return Gson().fromJson(statusAsJson, SubscriptionStatusResponse::class.java)

                } catch (e: JsonSyntaxException) {
                    Log.d("PaperKarma-Prefs", "Unable to deserialize subscriptionStatusResponse")
                }
            } else {
                Log.d("PaperKarma-Prefs", "No stored subscription status data from backend")
            }

            return null
        }

        fun setAddressSortOrder(sortingOptions: AddressRepository.SortingOptions) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // Stored as an ordinal; getAddressSortOrder recognises only 0 and 1.
            editor.putInt(Constants.addressSortingOptionsKey, sortingOptions.ordinal)
            editor.apply()
        }

        fun setMinAppSupportedVersion(minAppSupportedVersion: String) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // Storing an empty string makes getMinAppSupportedVersion report null, the same as
            // when nothing was ever set.
            editor.putString(Constants.minAppSupportedVersionKey, minAppSupportedVersion)
            editor.apply()
        }

        fun setDefaultAddressId(addressId: Int) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putInt(Constants.defaultAddressKey, addressId)
            editor.apply()
        }

        fun incrementDoubleSubscriptionDialogShownCount(count: Int) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // Stores count + 1 without reading the current value, so the caller must pass what
            // getDoubleSubscriptionDialogShownCount returned: 4 in, 5 stored. Two callers passing
            // the same count both store the same result.
            editor.putInt(Constants.doubleSubscriptionDialogShownKey, count + 1)
            editor.apply()
        }

        fun setGallerySupportEnabled(enabled: Boolean) {
            val settings = PaperKarmaApplication.getInstance()
                    .getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)

            val editor = settings.edit()
            editor.putBoolean(Constants.gallerySupportKey, enabled)
            editor.apply()
        }

        fun setFetchedSince(fetchedSince: Date) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // The date is kept as formatted text rather than a number, so getFetchedSince must
            // parse it with the same formatter.
            editor.putString(Constants.lastSyncDateKey, DateHelper.dateFormatterFetchedSince
                .format(fetchedSince))
            editor.apply()
        }

        fun setOpenCameraOnStart(openCameraOnStart: Boolean) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putBoolean(Constants.openCameraOnStartKey, openCameraOnStart)
            editor.apply()
        }

        fun setLifetimeProductId(lifetimeProductId: String) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putString(Constants.purchasedLifetimeProductIdKey, lifetimeProductId)
            editor.apply()
        }

        fun setProductId(productId: String) {
            val settings = PaperKarmaApplication.getInstance().getSharedPreferences(getPrefsName(), Activity.MODE_PRIVATE)
            val editor = settings.edit()

            // clearProductId removes this key with commit, after which getProductId returns an
            // empty string.
            editor.putString(Constants.purchasedProductIdKey, productId)
            editor.apply()
        }
    }
}
