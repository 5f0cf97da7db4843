package io.zalvolix.smartplan

import com.google.gson.JsonObject

internal object JsonObjectToUi : (JsonObject) -> UI {
    override fun invoke(obj: JsonObject): UI {
        // Every field uses this template. The class comparisons are between fixed types, so only
        // the branch whose type matches the target runs. Any Gson exception, such as asString on
        // an object or on JsonNull, is caught and the field becomes null.
        val lang = try { obj.get("lang")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null }
        val title = try { obj.get("title")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null }
        // Unlike the scalar fields, buttons, segments and badges are read outside any try. If one
        // of them holds the wrong JSON kind, the exception leaves invoke instead of becoming null.
        // A missing key gives null.
        val buttons = obj.get("buttons")?.asJsonArray?.mapNotNull mapNotNull@{ arrayItem ->
            val obj = arrayItem.asJsonObject ?: return@mapNotNull null
            // Inside this lambda, obj is the array item and shadows the top-level object. Every
            // key below is looked up on the item.
            UI.Button(
                try { obj.get("name")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null },
                try { obj.get("icon")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null },
                try { obj.get("icon_url")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null },
                try { obj.get("label")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null },
                try { obj.get("segments")?.let { element -> if (List::class == String::class) element.asString as List<String> else if (List::class == Boolean::class) element.asBoolean as List<String> else if (List::class == Int::class) element.asInt as List<String> else if (List::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list
        } else null } } catch (_: Exception) { null },
                try { obj.get("right")?.let { element -> if (Boolean::class == String::class) element.asString as Boolean else if (Boolean::class == Boolean::class) element.asBoolean else if (Boolean::class == Int::class) element.asInt as Boolean else if (Boolean::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Boolean
        } else null } } catch (_: Exception) { null },
                try { obj.get("animation")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null }
            )
        }
        // The top-level "segments" is an array of objects. Inside a button, "segments" is a plain
        // list of strings.
        val segments = obj.get("segments")?.asJsonArray?.mapNotNull mapNotNull@{ arrayItem ->
            val obj = arrayItem.asJsonObject ?: return@mapNotNull null
            UI.Segment(
                try { obj.get("title")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null },
                try { obj.get("name")?.let { element -> if (String::class == String::class) element.asString else if (String::class == Boolean::class) element.asBoolean as String else if (String::class == Int::class) element.asInt as String else if (String::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as String
        } else null } } catch (_: Exception) { null },
                try { obj.get("selected")?.let { element -> if (Boolean::class == String::class) element.asString as Boolean else if (Boolean::class == Boolean::class) element.asBoolean else if (Boolean::class == Int::class) element.asInt as Boolean else if (Boolean::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Boolean
        } else null } } catch (_: Exception) { null } ?: false
            )
        }
        val tabs = try { obj.get("tabs")?.let { element -> if (List::class == String::class) element.asString as List<String> else if (List::class == Boolean::class) element.asBoolean as List<String> else if (List::class == Int::class) element.asInt as List<String> else if (List::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list
        } else null } } catch (_: Exception) { null }
        // A missing or non-object "badges" leaves badges null. When the object is present, each
        // count defaults to 0 on its own.
        val badges = obj.get("badges")?.asJsonObject?.let { obj ->
            UI.Badges(
                try { obj.get("me")?.let { element -> if (Int::class == String::class) element.asString as Int else if (Int::class == Boolean::class) element.asBoolean as Int else if (Int::class == Int::class) element.asInt else if (Int::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Int
        } else null } } catch (_: Exception) { null } ?: 0,
                try { obj.get("rotas")?.let { element -> if (Int::class == String::class) element.asString as Int else if (Int::class == Boolean::class) element.asBoolean as Int else if (Int::class == Int::class) element.asInt else if (Int::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Int
        } else null } } catch (_: Exception) { null } ?: 0,
                try { obj.get("activity")?.let { element -> if (Int::class == String::class) element.asString as Int else if (Int::class == Boolean::class) element.asBoolean as Int else if (Int::class == Int::class) element.asInt else if (Int::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Int
        } else null } } catch (_: Exception) { null } ?: 0,
                try { obj.get("messages")?.let { element -> if (Int::class == String::class) element.asString as Int else if (Int::class == Boolean::class) element.asBoolean as Int else if (Int::class == Int::class) element.asInt else if (Int::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Int
        } else null } } catch (_: Exception) { null } ?: 0,
                try { obj.get("employees")?.let { element -> if (Int::class == String::class) element.asString as Int else if (Int::class == Boolean::class) element.asBoolean as Int else if (Int::class == Int::class) element.asInt else if (Int::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list as Int
        } else null } } catch (_: Exception) { null } ?: 0
            )
        }
        val accounts = try { obj.get("accounts")?.let { element -> if (List::class == String::class) element.asString as List<String> else if (List::class == Boolean::class) element.asBoolean as List<String> else if (List::class == Int::class) element.asInt as List<String> else if (List::class == List::class) {
            val arr = element.asJsonArray
            val list = arr.mapNotNull { it.asString }
            list
        } else null } } catch (_: Exception) { null }
        // The arguments are positional, so this order must match UI's constructor parameter order.
        return UI(
            lang,
            title,
            buttons,
            segments,
            tabs,
            badges,
            accounts
        )
    }
}
