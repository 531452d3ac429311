/*
 * Collects purchase details for a subscription update and flattens them into a string map. Every
 * constructor field is non-null, so formData always gives exactly seven entries. platform sits
 * outside the constructor, defaults to "Android" and can be changed, yet it still takes part in
 * equals and hashCode.
 */
package com.quarivel.paperkarma.model.request

class SubscriptionUpdateRequest(
    var receiptEquivalentInAndroid: String,
    var userId: Int,
    var deviceId: String,
    var appsFlyerId: String,
    var productId: String,
    var price: String
) {

    var platform : String = "Android"

    /**
     * Some keys differ from property names: receiptEquivalentInAndroid goes out as receipt and
     * deviceId as advertisingId. userId becomes decimal text, so 42 is sent as "42".
     */
    fun formData(): Map<String, String> = HashMap<String, String>().apply {
        put("receipt", receiptEquivalentInAndroid)
        put("userId", userId.toString())
        put("platform", platform)
        put("advertisingId", deviceId)
        put("appsFlyerId", appsFlyerId)
        put("productId", productId)
        put("price", price)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SubscriptionUpdateRequest
        if (receiptEquivalentInAndroid != other.receiptEquivalentInAndroid) return false
        if (userId != other.userId) return false
        if (platform != other.platform) return false
        if (deviceId != other.deviceId) return false
        if (appsFlyerId != other.appsFlyerId) return false
        if (productId != other.productId) return false
        if (price != other.price) return false
        return true
    }

    override fun hashCode(): Int {
        var result = receiptEquivalentInAndroid.hashCode()
        // userId is an Int, so its value is folded in directly rather than through hashCode.
        result = 31 * result + userId
        result = 31 * result + platform.hashCode()
        result = 31 * result + deviceId.hashCode()
        result = 31 * result + appsFlyerId.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + price.hashCode()
        return result
    }
}
