/*
 * Holds app-wide string constants in a companion object: store product IDs with their period names
 * for monthly, six-month, yearly and lifetime purchases, key strings for stored values, the
 * access-token header name and the API base URL. Each period value equals the last dot-separated
 * segment of both its V1 and V2 product IDs, for example "6month" for both six-month IDs.
 */
package com.quarivel.paperkarma.util

class Constants {
    companion object {
        val appPackageName = "com.quarivel.paperkarma"

        /**
         * Each V1 and V2 pair differs only by the ".v2" segment after "autorenew".
         */
        val monthlySubscriptionProductId = "com.quarivel.paperkarma.autorenew.month"
        val monthlySubscriptionV2ProductId = "com.quarivel.paperkarma.autorenew.v2.month"
        val monthPeriod = "month"

        val sixMonthSubscriptionProductId = "com.quarivel.paperkarma.autorenew.6month"
        val sixMonthSubscriptionV2ProductId = "com.quarivel.paperkarma.autorenew.v2.6month"
        val sixMonthPeriod = "6month"

        val yearlySubscriptionProductId = "com.quarivel.paperkarma.autorenew.1yr_auto_renew"
        val yearlySubscriptionV2ProductId = "com.quarivel.paperkarma.autorenew.v2.1yr_auto_renew"
        val yearPeriod = "1yr_auto_renew"

        val lifetimeProductId = "com.quarivel.paperkarma.lifetime.v1"
        /**
         * Equals lifetimeProductId with the leading "com.quarivel.paperkarma." removed.
         */
        val lifetimeProductSuffix = "lifetime.v1"
        /**
         * These strings act as lookup keys, so changing one stops reads from finding values
         * already saved under the old spelling.
         */
        val lastReceiptUpdateKey= "kLastUpdateOfReceipt"
        val purchasedProductIdKey= "kPurhcasedProductId"
        val purchasedLifetimeProductIdKey = "kPurhcasedLifetimeProductId"
        val subscriptionExpirationDateKey = "SubscriptionExpirationDateKey"

        /**
         * Helper.getInstallationId uses this key in SharedPreferences to store the installation
         * UUID.
         */
        val uuidKey = "kUUID"
        val loginCountKey = "kLoginCountKey"
        val saveToPhotoAlbumKey = "kSaveToPhotoAlbum"

        val accessTokenHeader = "X-USER-ACCESS-TOKEN"
        /**
         * Read once, when the companion is initialized, from the paperkarma.api.url system
         * property, falling back to the default. All trailing slashes are trimmed, so a value
         * ending in "/api//" becomes ".../api".
         */
        val baseUrl = System.getProperty("paperkarma.api.url", "https://backend.example").trimEnd('/')

        val doubleSubscriptionDialogShownKey = "kPKDoubleSubscriptionActiveDialogShown"
        val defaultAddressKey = "kPKDefaultAddress"
        val openCameraOnStartKey = "kPKOpenCameraOnAppStart"
        val lastSyncDateKey = "kPKLastSyncDate"
        val minAppSupportedVersionKey = "kPKBackendMinAppSupportedVersion"

        val gallerySupportKey = "kGallerySupport"
        val firstTimeCameraUsageKey = "kFirstTimeCameraUsage"

        val subscriptionStatusKey = "kSubscriptionStatus"
        val appVersionStringKey = "app_version_string"
        val sortingOptionsKey = "kPKSortingOptions"
        val addressSortingOptionsKey = "kPKAddressSortingOptions"
        val requiresFreshDataFetchKey = "kRequiresFreshDataFetchAfterMigration"
    }
}
