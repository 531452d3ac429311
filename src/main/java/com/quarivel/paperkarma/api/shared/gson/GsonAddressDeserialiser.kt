/*
 * Turns an address JSON object into a PKAddress for Gson. The object may be bare or wrapped under
 * an "address" key. Optional fields that are absent or JSON null become Kotlin null, and
 * deleted_at is parsed with DateHelper.dateFormatter. Null input, or a wrapped address that is
 * JSON null, yields null instead of a PKAddress.
 */
package com.quarivel.paperkarma.api.shared.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.util.DateHelper
import java.lang.reflect.Type
import java.util.Date

class GsonAddressDeserialiser : JsonDeserializer<PKAddress?> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PKAddress? {
        return if (json == null || json.isJsonNull) {
            null
        } else {
            var jsonObj = json.asJsonObject
            // Unwraps a nested payload. For example {"address": null} returns null, while
            // {"address": {...}} reads every field from the inner object.
            if (jsonObj.has("address")) {
                val addressObj = jsonObj.get("address")
                if (addressObj.isJsonNull) return null
                jsonObj = jsonObj.getAsJsonObject("address")
            }

            // Decode
            val id: Int = jsonObj.get("id").asInt
            // Each optional field uses the same guard: a missing key or a JSON null gives null,
            // and anything else is read as the typed value.
            val addr1: String? =
                if (jsonObj.has("address1") && !jsonObj.get("address1").isJsonNull)
                    jsonObj.get("address1").asString
                else null

            val city: String? =
                if (jsonObj.has("city") && !jsonObj.get("city").isJsonNull)
                    jsonObj.get("city").asString
                else null

            val state: String? =
                if (jsonObj.has("state") && !jsonObj.get("state").isJsonNull)
                    jsonObj.get("state").asString
                else null

            val postalCode: String? =
                if (jsonObj.has("postal_code") && !jsonObj.get("postal_code").isJsonNull)
                    jsonObj.get("postal_code").asString
                else null

            val addressableId: Int? =
                if (jsonObj.has("addressable_id") && !jsonObj.get("addressable_id").isJsonNull)
                    jsonObj.get("addressable_id").asInt
                else null

            val addressableType: String? =
                if (jsonObj.has("addressable_type") && !jsonObj.get("addressable_type").isJsonNull)
                    jsonObj.get("addressable_type").asString
                else null

            val name: String? =
                if (jsonObj.has("name") && !jsonObj.get("name").isJsonNull)
                    jsonObj.get("name").asString
                else null

            // The string must match DateHelper.dateFormatter. Text it cannot parse surfaces as the
            // formatter's ParseException, because nothing here wraps it.
            val deletedAt: Date? =
                if (jsonObj.has("deleted_at") && !jsonObj.get("deleted_at").isJsonNull)
                    DateHelper.dateFormatter.parse(jsonObj.get("deleted_at").asString)
                else null

            val addr2: String? =
                if (jsonObj.has("address2") && !jsonObj.get("address2").isJsonNull)
                    jsonObj.get("address2").asString
                else null

            val lat: Double? =
                if (jsonObj.has("lat") && !jsonObj.get("lat").isJsonNull)
                    jsonObj.get("lat").asDouble
                else null

            val lon: Double? =
                if (jsonObj.has("lon") && !jsonObj.get("lon").isJsonNull)
                    jsonObj.get("lon").asDouble
                else null

            // Unlike the fields above, oops and dma are read with no presence or null check, so
            // both must be present in the object, as must id.
            val oops: Boolean = jsonObj.get("oops").asBoolean

            val dma: Boolean = jsonObj.get("dma").asBoolean

            // Arguments are positional, so their order must follow PKAddress's constructor.
            PKAddress(
                id,
                addr1,
                city,
                state,
                postalCode,
                addressableId,
                addressableType,
                name,
                deletedAt,
                addr2,
                lat,
                lon,
                oops,
                dma
            )
        }
    }
}
