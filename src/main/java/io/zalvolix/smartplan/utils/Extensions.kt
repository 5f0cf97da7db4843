/*
 * Extension helpers on Int, Double, String and Bundle, used by the rest of the app. They post
 * delayed callbacks to the main thread, match URLs against the patterns in Router.urls, load
 * localised strings, strip URL fragments, build base URLs for routes and hash text. Most helpers
 * read the shared App and State objects. Several have top-level wrappers under a @JvmName so that
 * they can be called as plain functions.
 */
package io.zalvolix.smartplan.utils

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.zalvolix.smartplan.App
import io.zalvolix.smartplan.Route
import io.zalvolix.smartplan.Router
import io.zalvolix.smartplan.State
import java.util.Locale
import kotlin.math.abs

/**
 * Returns the resource entry name for this resource ID, and throws if no resource has that ID.
 */
fun Int.name(): String {
    return App.shared.resources.getResourceEntryName(this)
}

/**
 * The closure always runs on the main thread, this many seconds later, whatever thread the call is
 * made from.
 */
fun Int.after(closure: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        closure()
    }, this * 1000L)
}

@JvmName("afterSeconds")
fun after(seconds: Int, closure: () -> Unit) = seconds.after(closure)
@JvmName("afterSeconds")
fun after(seconds: Double, closure: () -> Unit) = seconds.after(closure)

fun Double.after(closure: () -> Unit) {
    // Whole seconds only: the fraction is dropped before scaling to milliseconds
    Handler(Looper.getMainLooper()).postDelayed({
        closure()
    }, this.toLong() * 1000L)
}

infix fun String.eq(route: Route?): Boolean {
    if (route == null) return false
    val patterns = Router.urls[route] ?: return false
    for (pattern in patterns) {
        if (route == Route.Rotas) {
            if (this == pattern) {
                return true
            }
        } else if (Regex(pattern).containsMatchIn(this)) {
            return true
        }
    }
    return false
}

@JvmName("eqRoute")
fun eq(url: String, route: Route?) = url.eq(route)

/**
 * Because eq returns false for a route with no patterns, neq returns true for it.
 */
infix fun String.neq(route: Route): Boolean {
    return !this.eq(route)
}

/**
 * State.language wins. Otherwise the device language is used if it is in State.locales, and "da"
 * is the last fallback. The key is resolved as a string resource name and read through a context
 * set to that locale. A missing key or any failure returns "".
 */
fun String.localised(): String {
    var lang: String? =
        State.locales.firstOrNull { loc -> loc == App.shared.resources.configuration.locale.language }
    lang = State.language ?: (lang ?: "da")
    val id = App.shared.resources.getIdentifier(
        this,
        "string",
        App.shared.packageName
    )
    // A copy is made so that the shared resources' configuration is not changed.
    val config: Configuration = Configuration(App.shared.resources.configuration)
    config.setLocale(Locale(lang))
    var value = ""
    try {
        value = App.shared.createConfigurationContext(config).getText(id).toString()
    } catch (_: Exception) { }
    return value
}

@JvmName("localisedKey")
fun localised(key: String) = key.localised()

/**
 * Keeps the text before the first "#", so "a/b#x" becomes "a/b". Text without "#" is returned
 * whole.
 */
fun String.clean(): String {
    return this.split("#")[0]
}

@JvmName("cleanUrl")
fun clean(url: String) = url.clean()

/**
 * Keys whose values are not strings are dropped, because getString gives null for them.
 */
fun Bundle.toStringMap(): Map<String, String> {
    return keySet().mapNotNull { key -> getString(key)?.let { key to it } }.toMap()
}

fun String.Companion.fromRoute(route: Route): String? {
    val url =
        if (route == Route.Login) {
            "${State.host.dropLast(1)}${Router.urls[Route.Login]!![0]}"
        } else if (route == Route.Me) {
            "${State.host.dropLast(1)}${Router.urls[Route.Me]!![0]}"
        } else if (route == Route.Rotas) {
            State.host
        } else if (route == Route.Activity) {
            "${State.host.dropLast(1)}${Router.urls[Route.Activity]!![0]}"
        } else if (route == Route.Messages) {
            "${State.host.dropLast(1)}${Router.urls[Route.Messages]!![0]}"
        } else if (route == Route.Employees) {
            "${State.host.dropLast(1)}${Router.urls[Route.Employees]!![0]}"
        } else if (route == Route.LoginCheck) {
            Router.urls[Route.LoginCheck]!![0]
        } else {
            return null
        }
    return url.substring(0, url.lastIndexOf("/") + 1)
}

/**
 * Uses hash*33 + char code over a Long, which wraps on overflow, and returns the absolute value in
 * base 36. For "a", 5381*33+97 = 177670, which is "3t3a".
 */
fun String.hash(): String {
    var hash: Long = 5381
    var i = 0
    while (i < length) {
        val char = this[i]
        hash = ((hash shl 5) + hash) + char.code
        i++
    }
    return abs(hash).toString(36)
}

@JvmName("hashOf")
fun hash(text: String) = text.hash()
