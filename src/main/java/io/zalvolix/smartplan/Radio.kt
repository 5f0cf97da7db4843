/*
 * Receives push data and notification taps, queues them in the shared instance's store until both
 * the tab screen and the page report ready, then routes them: a tap or a launch navigates, and a
 * message arriving while the app runs reloads the matching screen in place. Device registration
 * runs in a chain: start, an optional notification permission request, register to fetch the
 * Firebase token, sendToSNS to create an SNS platform endpoint off the main thread, then
 * sendToServer on the main thread to pass the endpoint id to the web page through JavaScript.
 */
package io.zalvolix.smartplan

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.webkit.ValueCallback
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.sentry.Sentry
import io.zalvolix.smartplan.screens.Tabs
import io.zalvolix.smartplan.utils.Buddy
import io.zalvolix.smartplan.utils.after
import io.zalvolix.smartplan.utils.clean
import io.zalvolix.smartplan.utils.eq

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Radio : FirebaseMessagingService() {
    companion object {
        /**
         * Android creates its own service instance for message delivery; onMessageReceived
         * forwards to this one, so the queued store is kept in one place.
         */
        val shared: Radio = Radio()

        /**
         * The route is the "url" value without its query string, e.g. "/shift/5?x=1" gives
         * "/shift/5". Text is only built when there is no route, so routed payloads show no toast;
         * if "aps" is absent the text is "Test".
         */
        fun parse(payload: Map<String, String>): Payload {
            // split always returns at least one element, so get(0) is the whole value when there
            // is no "?".
            val path = payload["url"]?.split("?")?.get(0)
            val mark = payload["mark_as_read_url"]
            var text: String? = null
            if (path == null) {
                // No route: fall back to the alert body, then its title. Data message values are
                // strings, so "aps" holds JSON text.
                val apsMap = payload["aps"]?.let { JSONObject(it) }
                val alertMap = apsMap?.optJSONObject("alert")
                // With a null fallback, a missing title or body yields null, so the elvis chain
                // moves on to the next choice.
                val title = alertMap?.optString("title", null)
                text = alertMap?.optString("body", null) ?: title ?: "Test"
            }
            return Payload(path, mark, text)
        }
    }

    /**
     * tabs and page are readiness flags; tap and noti hold at most one pending item each, so a
     * newer item overwrites an older one that has not run yet.
     */
    data class Store(
        var tabs: Boolean = false,
        var page: Boolean = false,
        var tap: String? = null,
        var noti: Noti? = null
    )

    /**
     * launch true means the app was opened from the notification and should navigate; false means
     * it arrived while running and should reload.
     */
    data class Noti(
        val launch: Boolean,
        val payload: Payload
    )

    data class Payload(
        val routeurl: String?,
        val readurl: String?,
        val text: String?
    )

    val store = Store()

    /**
     * Null arguments leave the stored value unchanged, so each caller can report just its own
     * part; only an explicit false clears a readiness flag.
     */
    fun event(
        tabs: Boolean? = null,
        page: Boolean? = null,
        tap: String? = null,
        noti: Noti? = null
    ) {
        if (tabs != null) store.tabs = tabs
        if (page != null) store.page = page
        if (tap != null) store.tap = tap
        if (noti != null) store.noti = noti

        /**
         * Nothing is dispatched until both flags are true; pending items stay queued for the call
         * that completes readiness.
         */
        if (!store.tabs || !store.page) return

        val queuedTap = store.tap
        if (queuedTap != null) {
            // Cleared before handling so a later event call does not run the same tap again.
            store.tap = null
            after(0.05) {
                jump(queuedTap)
            }
        }

        val queuedNoti = store.noti
        if (queuedNoti != null) {
            store.noti = null
            // Runs for every queued notification, routed or not: it marks it read, refreshes the
            // widget and toasts any text.
            handleNoti(queuedNoti.payload)
            val routeurl = queuedNoti.payload.routeurl
            if (routeurl != null) {
                if (queuedNoti.launch) {
                    after(0.05) {
                        jump(routeurl)
                    }
                } else {
                    reload(routeurl)
                }
            }
        }
    }

    /**
     * On API 33 and above without POST_NOTIFICATIONS, registration is deferred to
     * State.permissionCallback and only runs if it is called with true; the request uses code 3.
     * Otherwise it registers at once.
     */
    fun start(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            State.permissionCallback = ValueCallback { granted ->
                if (granted) {
                    register()
                }
            }
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
            return
        }

        register()
    }

    fun register() {
        val messaging = FirebaseMessaging.getInstance()
        // Turns off automatic token generation; the token is requested explicitly just below.
        messaging.setAutoInitEnabled(false)
        messaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Sentry.captureMessage("[RADIO] FAILED TO GET TOKEN: ${task.exception}")
                println("Radio:: getInstanceId failed${task.exception}")
                return@addOnCompleteListener
            }
            val token = task.result
            // A null or empty token is reported and dropped, so no endpoint is created.
            if (token == null || token == "") {
                Sentry.captureMessage("[RADIO] TOKEN IS INVALID: $token")
                return@addOnCompleteListener
            }
            sendToSNS(token)
        }
    }

    /**
     * Runs in a GlobalScope coroutine, off the main thread, since the SNS call blocks. The
     * credentials pool and platform application ARN both come from State.server.
     */
    private fun sendToSNS(token: String) {
        GlobalScope.launch {
            val provider = CognitoCachingCredentialsProvider(App.shared, State.server?.pool, Regions.EU_WEST_1)
            val client = AmazonSNSClient(provider)
            client.setRegion(Region.getRegion(Regions.EU_WEST_1))

            val request = CreatePlatformEndpointRequest()
            request.token = token
            request.platformApplicationArn = State.server?.arn

            // A RuntimeException triggers exactly one retry; a second failure is reported and the
            // coroutine ends without contacting the page.
            val out = try {
                client.createPlatformEndpoint(request)
            } catch (e: RuntimeException) {
                try {
                    client.createPlatformEndpoint(request)
                } catch (err: RuntimeException) {
                    Sentry.captureMessage("[RADIO] FAILED TO CREATE ENDPOINT: $err")
                    null
                }
            } ?: return@launch

            // Keep only the last path segment of the endpoint ARN
            val arn = out.endpointArn.split("/").last()
            // sendToServer touches the WebView, which must be used on the main thread.
            withContext(Dispatchers.Main) {
                sendToServer(arn)
            }
        }
    }

    /**
     * Needs the current page's WebView; if there is none the registration is dropped with only a
     * Sentry report.
     */
    private fun sendToServer(arn: String) {
        val webview = Tabs.page?.get()?.webview
        if (webview == null) {
            Sentry.captureMessage("[RADIO] WEBVIEW IS NULL")
            return
        }

        val id = Settings.Secure.getString(App.shared.contentResolver, Settings.Secure.ANDROID_ID)
        val name = try {
            // The !! turns a missing device_name into an exception so the catch supplies the
            // fallback name.
            Settings.Global.getString(App.shared.contentResolver, "device_name")!!
        } catch (_: Exception) {
            // bluetooth_name is only tried up to API 31; later versions use "Android".
            if (Build.VERSION.SDK_INT <= 31) {
                Settings.Secure.getString(App.shared.contentResolver, "bluetooth_name") ?: "Android"
            } else {
                "Android"
            }
        }

        // The WebView is captured now and used after the delay, even if the current page changes
        // meanwhile.
        after(10) {
            val js = JS.registerDevice(arn, id, name)
            webview.evaluateJavascript(js) { response ->
                if (response == null) {
                    Sentry.captureMessage("[RADIO] JS EVAL NULL")
                    return@evaluateJavascript
                }
                println("Radio:: registered $arn")
            }
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins; a route matching none is
     * presented as a cleaned URL.
     */
    private fun jump(url: String) {
        println("XX TAP OR LAUNCH NOTI: $url")
        when {
            eq(url, Route.Employees) -> {
                Tabs.employees?.webview?.evaluateJavascript(JS.openApprovalPanel(), null)
                Tabs.tabbar.selectedItemId = R.id.employees
            }
            eq(url, Route.Me) -> {
                Tabs.tabbar.selectedItemId = R.id.me
                // Selects the second segment; getTabAt returns null and nothing is selected if
                // there are fewer tabs.
                Tabs.me.switcher.getTabAt(1)?.select()
                Tabs.me.switchToSegment()
            }
            eq(url, Route.Message) -> {
                Tabs.tabbar.selectedItemId = R.id.messages
                Tabs.page?.get()?.push(clean(url))
            }
            eq(url, Route.Plans) || eq(url, Route.PlanRequests) -> {
                Tabs.tabbar.selectedItemId = R.id.rotas
                Tabs.rotas.push(clean(url))
            }
            eq(url, Route.Rotas) -> {
                Tabs.tabbar.selectedItemId = R.id.rotas
            }
            eq(url, Route.Activity) -> {
                Tabs.tabbar.selectedItemId = R.id.activity
            }
            // Without an account the cleaned URL replaces the current page's URL and loads there
            // instead of being presented.
            eq(url, Route.Activate) -> {
                val fixed = url.replace("#present", "")
                val page = Tabs.page?.get()
                if (State.account != null) {
                    page?.present(fixed)
                } else {
                    page?.url = fixed
                    page?.load()
                }
            }
            eq(url, Route.ResetConfirm) || eq(url, Route.Shift) || eq(url, Route.Worklog) -> {
                val fixed = url.replace("#present", "")
                Tabs.page?.get()?.present(fixed)
            }
            else -> {
                Tabs.page?.get()?.present(clean(url))
            }
        }
    }

    fun handleNoti(payload: Payload) {
        println("XX ALL NOTI")
        shared.read(payload.readurl)

        Router.refreshWidget(false)

        // Only payloads without a route carry text, so the toast appears just for those.
        payload.text?.let { text ->
            after(0) {
                Toast.makeText(App.shared, text, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Routes that match no branch, such as Activate, cause no reload.
     */
    fun reload(url: String) {
        println("XX RUNTIME NOTI")
        when {
            eq(url, Route.Me) -> {
                Tabs.me.reload(true)
            }
            eq(url, Route.Shift) || eq(url, Route.Worklog) || eq(url, Route.Plans) || eq(url, Route.PlanRequests) -> {
                // Shift, worklog and plan changes refresh whichever of the activity or rotas tabs
                // is showing.
                if (Tabs.tabbar.selectedItemId == R.id.activity) {
                    Tabs.activity.reload(true)
                } else {
                    Tabs.rotas.reload(true)
                }
            }
            eq(url, Route.Message) -> {
                val currentPath = Tabs.page?.get()?.url
                // If the message already on screen is the one notified, that page reloads;
                // otherwise the message list does.
                if (currentPath != null && currentPath == clean(url)) {
                    Tabs.page?.get()?.reload()
                } else {
                    Tabs.messages?.reload(true)
                }
            }
            eq(url, Route.Employees) -> {
                // When employees is not the current page, it reloads without the flag and rotas
                // reloads as well.
                if (Tabs.page?.get() == Tabs.employees) {
                    Tabs.employees?.reload(true)
                } else {
                    Tabs.employees?.reload()
                    Tabs.rotas?.reload(true)
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        println("OLD SIMA NOTI")
        Tabs.thread {
            val payload = parse(message.data)
            // Queued as a non-launch notification, so it reloads rather than navigates, and waits
            // in the store if the UI is not ready yet.
            shared.event(noti = Noti(launch = false, payload = payload))
        }
    }

    fun read(url: String?) {
        if (url == null) return
        // The POST result is only logged; a failure is not retried.
        Buddy().fetch(url, "POST") { _, success ->
            println("READ SUCCESS: $success")
        }
    }

    fun unregister() {
        // Deletes only the Firebase token; the SNS endpoint and the page-side registration are not
        // touched here.
        FirebaseMessaging.getInstance().deleteToken()
    }
}
