/*
 * Turns the server's URL table into Route patterns, stores it, swaps it into Router.urls, and
 * later reloads the tabs whose URLs changed.
 */
package io.zalvolix.smartplan

import io.zalvolix.smartplan.utils.after
import org.json.JSONObject
import java.util.regex.Pattern

internal object UrlsFetchHandler : (JSONObject?, Boolean) -> Unit {

    override fun invoke(response: JSONObject?, ok: Boolean) {
        response ?: return
        val urls = mutableMapOf<Route, MutableList<String>>()
        for (key in response.keys()) {
            val value = response.optJSONObject(key) ?: continue
            val name = value.optString("name")?.replace(".", "") ?: continue
            // Dots are stripped before lookup; a name with no matching Route constant is skipped.
            val route = Route.values().firstOrNull { it.name == name } ?: continue
            val pattern = value.optString("pattern")
            // Both <int:...> and <str:...> markers become [0-9]+, so "/plans/<int:pk>/weeks/"
            // turns into "/plans/[0-9]+/weeks/" for qualify. A pattern of "/" becomes State.host.
            val regex = "<(int|str):[a-z_]+>"
            val processed = Pattern.compile(regex)
                .matcher(pattern)
                .replaceAll("[0-9]+")
            urls.getOrPut(route) { mutableListOf() }.add(if (processed == "/") State.host else processed)
        }
        // PDF and Download get fallback patterns when the server sends none; here the "?" is
        // escaped as a literal.
        if (urls.isEmpty() || !urls.keys.contains(Route.PDF)) {
            urls[Route.PDF] = mutableListOf("/files/.+/\\?pdf")
        }
        if (urls.isEmpty() || !urls.keys.contains(Route.Download)) {
            urls[Route.Download] = mutableListOf("/files/.+/\\?download=true")
        }
        val storage = State.storage
        with(storage.edit()) {
            putString("urls", JSONObject(urls.mapKeys { it.key.name }).toString())
            commit()
        }
        // The old map is kept for comparison, and reloadURLs runs later through after.
        val old = Router.urls
        Router.urls = urls
        1.after { Router.reloadURLs(old) }
    }
}
