/*
 * Builds a Vote from JSON for Gson, accepting either a bare object or one wrapped under
 * "user_signal". All six fields are read without presence checks, and created_at is parsed with
 * DateHelper.dateFormatter.
 */
package com.quarivel.paperkarma.api.shared.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.quarivel.paperkarma.model.Vote
import com.quarivel.paperkarma.util.DateHelper
import java.lang.reflect.Type

class VoteJsonDeserialiser : JsonDeserializer<Vote?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Vote? {
        return if (json != null) {
            var jsonObject = json.asJsonObject
            // Unwraps a nested payload such as {"user_signal": {...}} so the fields are read from
            // the inner object.
            if (jsonObject.has("user_signal")) {
                jsonObject = jsonObject.getAsJsonObject("user_signal")
            }
            // Every key read here must exist in the object. A missing key means the indexer
            // returns null before the typed accessor runs.
            val createdAt = DateHelper.dateFormatter.parse(jsonObject["created_at"].asString)
            val good = jsonObject["good"].asBoolean
            val id = jsonObject["id"].asInt
            val mailerId = jsonObject["mailer_id"].asInt
            val signalType = jsonObject["signal_type"].asInt
            val unsubscribeId = jsonObject["unsubscribe_id"].asInt

            Vote(
                createdAt,
                good,
                id,
                mailerId,
                signalType,
                unsubscribeId
            )
        } else {
            // Only a Kotlin-null element takes this branch and yields null.
            null
        }
    }
}
