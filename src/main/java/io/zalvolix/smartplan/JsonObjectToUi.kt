package io.zalvolix.smartplan

import com.google.gson.JsonObject

internal object JsonObjectToUi : (JsonObject) -> UI {
    override fun invoke(obj: JsonObject): UI {
        // Every field is read with safe. Any Gson exception, such as asString on an object or on
        // JsonNull, is caught there and the field becomes null.
        val lang = obj.safe<String>("lang")
        val title = obj.safe<String>("title")
        // Unlike the scalar fields, buttons, segments and badges are read outside safe. If one
        // of them holds the wrong JSON kind, the exception leaves invoke instead of becoming null.
        // A missing key gives null.
        val buttons = obj.get("buttons")?.asJsonArray?.mapNotNull mapNotNull@{ arrayItem ->
            val obj = arrayItem.asJsonObject ?: return@mapNotNull null
            // Inside this lambda, obj is the array item and shadows the top-level object. Every
            // key below is looked up on the item.
            UI.Button(
                obj.safe<String>("name"),
                obj.safe<String>("icon"),
                obj.safe<String>("icon_url"),
                obj.safe<String>("label"),
                obj.safe<List<String>>("segments"),
                obj.safe<Boolean>("right"),
                obj.safe<String>("animation")
            )
        }
        // The top-level "segments" is an array of objects. Inside a button, "segments" is a plain
        // list of strings.
        val segments = obj.get("segments")?.asJsonArray?.mapNotNull mapNotNull@{ arrayItem ->
            val obj = arrayItem.asJsonObject ?: return@mapNotNull null
            UI.Segment(
                obj.safe<String>("title"),
                obj.safe<String>("name"),
                obj.safe<Boolean>("selected") ?: false
            )
        }
        val tabs = obj.safe<List<String>>("tabs")
        // A missing or non-object "badges" leaves badges null. When the object is present, each
        // count defaults to 0 on its own.
        val badges = obj.get("badges")?.asJsonObject?.let { obj ->
            UI.Badges(
                obj.safe<Int>("me") ?: 0,
                obj.safe<Int>("rotas") ?: 0,
                obj.safe<Int>("activity") ?: 0,
                obj.safe<Int>("messages") ?: 0,
                obj.safe<Int>("employees") ?: 0
            )
        }
        val accounts = obj.safe<List<String>>("accounts")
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
