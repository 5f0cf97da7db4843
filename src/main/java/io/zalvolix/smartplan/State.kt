/*
 * Holds app-wide configuration and session state: the chosen server, request headers, locales, the
 * stored account host and callbacks shared between screens. account is read from SharedPreferences
 * when the object loads and written back on every set. host and urlsurl are recomputed on each
 * read from server and account.
 */
package io.zalvolix.smartplan

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.ValueCallback
import io.zalvolix.smartplan.screens.Main
import java.lang.ref.WeakReference

object State {

    /**
     * Groups the URL scheme, base domain and per-environment identifiers.
     */
    data class Server(val scheme: String, val base: String, val pool: String,
                      val arn: String, val sentry: String)

    private const val pool = "YOUR_COGNITO_IDENTITY_POOL_ID"
    private const val arn = "YOUR_SNS_PLATFORM_APPLICATION_ARN"
    private const val devsentry = ""
    private const val prodsentry = ""
    private val servers = mapOf(
        "local" to Server("http", "local.example", pool, arn, devsentry),
        "office" to Server("http", "office.example", pool, arn, devsentry),
        "prod" to Server("https", "main.example", pool, arn, prodsentry)
    )
    /**
     * getValue throws if the key is absent.
     */
    val server = servers.getValue("prod")

    val header = hashMapOf("Android" to "1.30.1",
        "User-Agent" to "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Mobile Safari/537.36")
    val locales = arrayOf("da", "de", "nb", "sv", "en")

    val storage: SharedPreferences = App.shared.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
    var account: String? = normalisedAccountURL()
        set(value) {
            field = value
            // The value is stored as given, not normalised; commit writes synchronously, and a
            // null value removes the key.
            storage.edit().putString("url", value).commit()
        }
    /**
     * LinkedHashMap keeps accounts in insertion order.
     */
    var accounts: MutableMap<String, Boolean> = LinkedHashMap()
    /**
     * The weak reference does not keep the Main screen alive.
     */
    var main: WeakReference<Main>? = null

    // The stored account host if there is one, otherwise the www host
    val host: String get() = "${server.scheme}://" + if (account == null) "www.${server.base}/" else "$account/"
    val urlsurl: String get() = "${server.scheme}://auth.${server.base}/utils/mobile_url_routes/"

    var permissionCallback: ValueCallback<Boolean>? = null
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Turns a stored bare account name into a full host under the server base
    private fun normalisedAccountURL(): String? {
        val url = storage.getString("url", null) ?: return null
        // Example: stored "acme" becomes "acme.main.example", while "acme.main.example" is kept as
        // is.
        return if (!url.contains(server.base)) "$url.${server.base}" else url
    }

    var region: String? = null
    var language: String? = null

}
