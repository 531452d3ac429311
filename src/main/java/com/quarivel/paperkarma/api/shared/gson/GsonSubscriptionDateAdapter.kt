/*
 * Converts Date values to and from JSON strings for Gson, using DateHelper.subscriptionFormatter
 * in both directions. A string that fails to parse is rethrown as JsonParseException.
 */
package com.quarivel.paperkarma.api.shared.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.quarivel.paperkarma.util.DateHelper
import java.lang.reflect.Type
import java.text.ParseException
import java.util.Date

// Handles the JSON/Model translation required for subscription dates returned from the API
class GsonSubscriptionDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    private val dateFormat = DateHelper.subscriptionFormatter

    @Synchronized
    override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): Date {
        try {
            return dateFormat.parse(jsonElement.asString)
        } catch (e: ParseException) {
            // Wrapping the error as JsonParseException lets Gson report it as a JSON error, with
            // the ParseException kept as the cause.
            throw JsonParseException(e)
        }
    }

    @Synchronized
    override fun serialize(date: Date, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
        return JsonPrimitive(dateFormat.format(date))
    }
}
