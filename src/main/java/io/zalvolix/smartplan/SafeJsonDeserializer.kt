/*
 * Gson deserializer that builds T from a JSON object through creator, and returns null instead of
 * throwing when the element is not an object or creator fails.
 */
package io.zalvolix.smartplan

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class SafeJsonDeserializer<T>(private val creator: (JsonObject) -> T) : JsonDeserializer<T> {
    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): T? {
        return try {
            json.asJsonObject?.let(creator)
        } catch (e: Exception) {
            null
        }
    }
}
