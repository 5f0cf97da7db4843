package io.zalvolix.smartplan

import com.google.gson.JsonObject

/**
 * Yields null when the key is missing, the type is unsupported, or conversion throws.
 */
inline fun <reified T> JsonObject.safe(key: String): T? {
    return try {
        this[key]?.let {
            when (T::class) {
                String::class -> it.asString
                Boolean::class -> it.asBoolean
                Int::class -> it.asInt
                List::class -> mutableListOf<String>().apply {
                    for (next in it.asJsonArray) {
                        next.asString?.let(::add)
                    }
                }
                else -> null
            }
        }
    } catch (e: Exception) {
        null
    } as T?
}
