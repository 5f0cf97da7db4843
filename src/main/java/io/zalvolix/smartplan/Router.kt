/*
 * Decides how the app reacts to WebView navigation and to page content. A table of Route patterns,
 * loaded from storage, from built-in defaults or from the server, backs the route checks and
 * qualify's URL building. navigate takes a WebView request and returns true when it handled the
 * URL itself (external apps, fragment commands, account changes), or false to hand it back.
 * inspectDOM reads a page's UI description through JavaScript and updates the title, segments,
 * buttons, tabs, badges and account reachability. decideReload uses history, which is set on
 * "#back", to reload the affected pages, and refreshWidget sends an update broadcast to both
 * home-screen widget kinds.
 */
package io.zalvolix.smartplan

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import io.sentry.Sentry
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Tabs
import io.zalvolix.smartplan.utils.Buddy
import io.zalvolix.smartplan.utils.after
import io.zalvolix.smartplan.utils.eq
import io.zalvolix.smartplan.utils.fromRoute
import io.zalvolix.smartplan.utils.neq
import io.zalvolix.smartplan.widget.SmartplanWidget
import io.zalvolix.smartplan.widget.SmartplanWidgetWide
import java.util.EnumMap
import java.util.regex.Pattern
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads key as T and returns null when the key is missing, when the element cannot be converted
 * (the exception is swallowed) or when T is not String, Boolean, Int or List. For List, each array
 * element is read as a string, so ["a","b"] gives a mutable list of "a" and "b".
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

object Router {

    /**
     * Last URL left through a "#back" command, kept with its suffix; decideReload compares it with
     * routes. It starts as the string form of Route.Me.
     */
    var history = Route.Me.toString()

    /**
     * Route to URL pattern strings, used by eq/neq, qualify and reloadURLs; UrlsFetchHandler
     * replaces the whole map.
     */
    var urls = this.defaults()

    /**
     * Prefers the "urls" JSON stored by UrlsFetchHandler, an object from Route names to string
     * arrays. A stored key that is not a Route name makes Route.valueOf throw, and a value that is
     * not an array fails the cast.
     */
    private fun defaults(): MutableMap<Route, MutableList<String>> {
        return State.storage.getString("urls", null)?.let { urls ->
            EnumMap<Route, MutableList<String>>(Route::class.java).apply {
                val json = JSONObject(urls)
                json.keys()
                    .forEach { key: String ->
                        val array = json.get(key) as JSONArray
                        val list = mutableListOf<String>()
                        for (index in 0 until array.length()) {
                            array.optString(index)?.let { list.add(it) }
                        }
                        this[Route.valueOf(key)] = list
                    }
            }
        } ?: mutableMapOf(
            Route.Activate to mutableListOf(        "/account/profile/activate/"),
            Route.ActivateEmail to mutableListOf(   "/r.email"),
            Route.Login to mutableListOf(           "/account/login/", "account/.*/login/#switch", "/login/\$"),
            Route.Reset to mutableListOf(           "/password/reset/"),
            Route.ResetConfirm to mutableListOf(    "/password/reset/[0-9A-Za-z_]+/.+/"),
            Route.Account to mutableListOf(         "/account/profile/"),
            Route.EditProfile to mutableListOf(     "/account/profile/edit"),
            Route.Logout to mutableListOf(          "/logout/"),

            Route.Me to mutableListOf(              "/me/"),
            Route.Rotas to mutableListOf(           State.host),
            Route.Activity to mutableListOf(        "/activity/"),
            Route.Messages to mutableListOf(        "/messages/inbox/"),
            Route.Employees to mutableListOf(       "/account/members/(?![0-9new])"),
            Route.Shift to mutableListOf(           "/shift/[0-9]+/"),

            Route.NewShift to mutableListOf(        "/plans/[0-9]+/shifts/new/"),
            Route.EditShift to mutableListOf(       "/logbook/shifts/[0-9]+/edit/"),
            Route.Worklog to mutableListOf(         "/worklog/[0-9]+/"),
            Route.Absence to mutableListOf(         "/absence/[0-9]+/edit/confirm/", "/absence/[0-9]+/delete/",
                "/absence/[0-9]+/edit/", "/absence/members/[0-9]+/new/", "/absence/members/[0-9]+/delete/",
                "/absence/members/[0-9]+/edit/"),
            Route.AbsenceList to mutableListOf(     "/absence/calendar/events/"),
            Route.AbsenceApprove to mutableListOf(  "approve=true\$"),
            Route.AbsencePicker to mutableListOf(   "/absence/members/picker/"),
            Route.Plans to mutableListOf(           "/plans/[0-9]+/weeks/"),
            Route.PlanRequests to mutableListOf(    "/plans/[0-9]+/edit/input/"),

            Route.DayMessages to mutableListOf(     "/days/[0-9]+/messages/"),
            Route.Composer to mutableListOf(        "/messages/composer/"),
            Route.Message to mutableListOf(         "/messages/thread/[0-9]+/"),
            Route.Employee to mutableListOf(        "/account/members/[0-9]+/(?!edit|shifts|files)"),
            Route.NewEmployee to mutableListOf(     "/account/members/new/"),
            Route.EditEmployee to mutableListOf(    "/account/members/[0-9]+/edit/"),
            Route.Notify to mutableListOf(          "/notify/"),

            Route.Attachment to mutableListOf(      "/attachments/"),
            Route.PDF to mutableListOf(             "/files/.+/?pdf"),
            Route.Download to mutableListOf(        "/files/.+/?download=true"),
            Route.LoginCheck to mutableListOf(      "/account/user/authenticated/")
        )
    }

    /**
     * Requests the server's URL table; UrlsFetchHandler parses it, stores it and then calls
     * reloadURLs with the previous map.
     */
    fun fetch() {
        Buddy().fetch(State.urlsurl, callback = UrlsFetchHandler)
    }

    /**
     * Reloads a tab page only when its route's pattern list changed, comparing sorted copies so
     * that reordering alone (["/a","/b"] against ["/b","/a"]) triggers nothing. A changed tab
     * whose Tabs field is null throws on the !!.
     */
    fun reloadURLs(oldurls: Map<Route, List<String>>) {

        val toReset = mutableMapOf<Route, Page>()

        if (oldurls[Route.Me]?.sorted()             != this.urls[Route.Me]?.sorted())           toReset[Route.Me] =             Tabs.me!!
        if (oldurls[Route.Rotas]?.sorted()          != this.urls[Route.Rotas]?.sorted())        toReset[Route.Rotas] =          Tabs.rotas!!
        if (oldurls[Route.Activity]?.sorted()       != this.urls[Route.Activity]?.sorted())     toReset[Route.Activity] =       Tabs.activity!!
        if (oldurls[Route.Messages]?.sorted()       != this.urls[Route.Messages]?.sorted())     toReset[Route.Messages] =       Tabs.messages!!
        if (oldurls[Route.Employees]?.sorted()      != this.urls[Route.Employees]?.sorted())    toReset[Route.Employees] =      Tabs.employees!!
        // Login pages are reset only while logged out, when the current page's activity is not the
        // task root and its URL does not match Activate.
        if (oldurls[Route.Login]?.sorted()          != this.urls[Route.Login]?.sorted() && State.account == null && (Tabs.page?.get()?.activity?.isTaskRoot == false) && Tabs.page?.get()!!.url.neq(Route.Activate)) toReset[Route.Login] = Tabs.page!!.get()!!

        for ((route, page) in toReset) {

            val url = urls[route]
            if (url != null) {
                var safeurl = url.first()
                if (State.host != safeurl){
                    safeurl = State.host.dropLast(1) + safeurl
                }
                page.url = safeurl
                page.load()
            }

        }
    }

    /**
     * Builds an absolute URL for route from its first pattern, filling each "[0-9]+" in turn with
     * the numeric path segments of current. For example, pattern "/plans/[0-9]+/shifts/new/" with
     * current ".../plans/42/weeks/" gives host + "/plans/42/shifts/new/". Extra numbers are
     * ignored, and missing ones leave the placeholder in place.
     */
    fun qualify(route: Route, current: String) : String {
        var safeurl = urls[route]!!.first()
        if (!safeurl.contains("[0-9]+")) return State.host + safeurl
        // The lookarounds do not consume the slashes, so "/12/34/" yields both 12 and 34.
        val pattern = Pattern.compile("(?<=/)[0-9]+(?=/)")
        val matcher = pattern.matcher(current)
        val matches = mutableListOf<String>()
        while (matcher.find()) {
            matches.add(matcher.group())
        }
        for (match in matches) {
            val index =  safeurl.indexOf("[0-9]+")
            if (index != -1) {
                // 6 is the length of "[0-9]+", so exactly the placeholder is replaced.
                safeurl = safeurl.replaceRange(index, index + 6, match)
            }
        }
        val url = State.host.dropLast(1) + safeurl
        return url
    }

    /**
     * True when host equals the server base (leading dots trimmed) or is a subdomain of it,
     * ignoring case. With base ".example.org", "a.example.org" matches, but "badexample.org" does
     * not, because the suffix must start with a dot.
     */
    private fun isServerHost(host: String?): Boolean {
        host ?: return false
        val base = State.server?.base?.trimStart('.') ?: return false
        if (base.isEmpty()) return false
        return host.equals(base, ignoreCase = true) || host.endsWith(".$base", ignoreCase = true)
    }

    /**
     * Does nothing while an account is set; otherwise it shows the given URL, or the Login route's
     * URL, on the Me tab.
     */
    fun presentLogin(url: String?) {
        if (State.account != null) return
        val login = url ?: String.fromRoute(Route.Login)!!
        Tabs.me?.present(login)
    }

    /**
     * Returns true when the request is fully handled here, and false to let the WebView load it.
     * Checks run in order: external apps first, then the handoff account capture (which falls
     * through), redirects that restart tabs, and finally the fragment-suffix commands.
     */
    fun navigate(request: WebResourceRequest?, page : Page?) : Boolean {

        var url = request?.url?.toString() ?: return false
        page ?: return false

        println("Going to ----------->$url")

        // The selector is a plain http VIEW intent, so Android picks the target among apps that
        // handle web links, while the calendar URL is still delivered as the data.
        if (url.startsWith("webcal:") || url.contains("google.com/calendar")) {
            val fallback = Uri.fromParts("http", "", null)

            val fallbackIntent = Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(fallback)

            val intent = Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(request.url)
            intent.setSelector(fallbackIntent)
            // NEW_TASK is needed because the activity is started from the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            App.shared.startActivity(intent)
            return true

        } else if (url.startsWith("fb:") || url.startsWith("mailto:") || url.startsWith("sms:") || url.startsWith("tel:") ||
            url.startsWith("itmss://itunes.apple.com/") || url.contains("/blog/")) {

            val intent = Intent(Intent.ACTION_VIEW, request.url)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            App.shared.startActivity(intent)
            return true

        } else if (url.contains("/account/handoff/") && isServerHost(request.url.host)) {
            State.account = request.url.host
            this.refreshWidget(true)
            // Normal routing
        }

        // Leaving an Account URL reached via "?next=me/" closes the current activity and shows the
        // trimmed URL on the Me tab.
        if (url eq Route.Account && page.url.contains("/?next=me/")) {
            page.activity?.finish()
            url = url.dropLast(8)
            Tabs.me?.present(url)
            return true
        }
        if (url.contains("?afterActivation")) {
            page.activity?.finish()
            Tabs.initialLoad(true)
            return true
        }
        if (page.url eq Route.Login && url.contains("?next=me/")) {
            page.activity?.finish()
            Tabs.initialLoad(true)
            return true
        }
        // Account switch links on the Me tab switch directly only if inspectDOM's HEAD check
        // marked that host reachable. Otherwise the URL falls through to the normal rules, and a
        // URL without a host throws on the !!.
        if (page == Tabs.me && url.endsWith(State.server!!.base + "/#switch")) {
            val account = Uri.parse(url).host!!
            if (State.accounts[account] == true) {
                State.account = request.url.host
                Tabs.initialLoad(true)
                return true
            } // Else continue
        }

        // State-changing navigation

        if ((page == Tabs.me || page == Tabs.rotas) && Regex(".*/account/.*/login").containsMatchIn(url)) {
            State.account = null
            this.presentLogin(url)
            return true
        } else if (url.endsWith("?logout=true")) {
            Tabs.nuke()
            State.account = null
            val prefs = State.storage.edit()
            prefs.remove("widgetdata")
            prefs.commit()
            this.refreshWidget(true)
            Radio.shared.unregister()
            App.shared.startActivity(Intent(App.shared, Main::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
            page.activity?.finish()
            return true
        } else if (url.endsWith("#present")) {
            page.present(url.dropLast(8), url eq Route.PDF)
            return true
        } else if (url.endsWith("#push")) {
            page.push(url.dropLast(5))
            return true
        } else if (url.endsWith("#back")) {
            // The suffix is kept in history, which decideReload checks with endsWith("#back").
            this.history = url
            page.close()
            return true
        } else if (url.endsWith("#back&load")) {
            Tabs.messages?.url = url.dropLast(10)
            Tabs.messages?.load()
            page.activity?.finish()
            return true
        } else if (url.endsWith("#plans&push")) {
            Tabs.tabbar.selectedItemId = R.id.rotas
            Tabs.rotas?.push(url.dropLast(11))
            return true
        } else if (url.endsWith("#rerouteToSchedule")) {
            page.push(url.dropLast(18))
            return true
        } else if (url eq Route.Notify) {
            page.load(url)
            page.swipelayout?.isRefreshing = false
            return false
        } else if (page.url eq Route.Message && url eq Route.Attachment) {
            // Takes the text after the first occurrence of the server base; the script result
            // comes back JSON-quoted, so the quotes are stripped. The extension check is
            // case-sensitive, so "photo.PNG" is downloaded rather than pushed as an image.
            val filename = JS.parseAttachmentMeta("filename", url.split(State.server!!.base)[1])
            page.webview.evaluateJavascript(filename) {
                if (it == null) {
                    Sentry.captureMessage("[IMAGE] No image name")
                }
                val name = it!!.replace("\"", "")
                if (name.contains("(jpg|jpeg|png|gif|tiff)$".toRegex())) {
                    // is image
                    page.push(url, name)
                } else {
                    Buddy().download(url, page)
                }
            }
            return true
        } else if (url eq Route.Download) {
            Buddy().download(url, page, true)
            return true
        } else if (page.url eq Route.Message && !url.contains(State.server!!.base)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            page.activity?.startActivity(intent)
            return true
        } else if (url.endsWith("#me&replace")) {
            Tabs.tabbar.selectedItemId = R.id.me

            // "?tab=absence" selects the switcher's second tab (index 1) before the Me tab
            // reloads.
            if (url.contains("?tab=absence")) {
                Tabs.me?.switcher?.getTabAt(1)?.select()
                page.switchToSegment()
            }

            Tabs.me?.url = url.dropLast(11)
            Tabs.me?.load()
            return true
        } else {
            // The page keeps its URL while it is on Login; the load carries State.header, and the
            // method returns true because the load is started here.
            if (page.url neq Route.Login) page.url = url
            page.webview.loadUrl(url, State.header)
            return true
        }
    }

    /**
     * Runs the UI script in the page and applies the result only if the page is the current tab
     * page; other pages only refresh badges. justcheck suppresses the badge refresh and the
     * account checks.
     */
    fun inspectDOM(page: Page, justcheck: Boolean = false) {

        if (page == Tabs.me && page.url eq Route.Me) {
            page.webview.evaluateJavascript(JS.overrideSwitching(), null)
        }

        page.webview.evaluateJavascript(JS.tryCatch(JS.ui())) label@{ json ->
            if (json == "null") {
                Sentry.captureMessage("[INTERFACE] Result is null")
                return@label
            }
            // The script result is a JSON-encoded string, which is decoded, so "\"{\\\"a\\\":1}\""
            // becomes {"a":1}. Escapes inside values, such as a quote in a title, are kept.
            val parsed = GsonBuilder().create().fromJson(json, String::class.java)
            if (parsed == null) {
                Sentry.captureMessage("[INTERFACE] JSON is null - $json")
                return@label
            }

            // SafeJsonDeserializer turns an unusable UI object into null instead of an exception,
            // and the try/catch covers malformed JSON.
            val builder = GsonBuilder()
            builder.registerTypeAdapter(
                UI::class.java,
                SafeJsonDeserializer(JsonObjectToUi))
            val parser = builder.create()
            val ui = try {
                parser.fromJson(parsed, UI::class.java)
            } catch (error: Exception) {
                Sentry.captureMessage("[INTERFACE] GSON exception - $error - $json")
                null
            }

            if (ui == null) {
                Sentry.captureMessage("[INTERFACE] UI is null - $json")
                return@label
            }
            if (Tabs.page != null && page != Tabs.page!!.get()) {
                if (!justcheck && ui.badges != null) {
                    Badger.refresh(ui.badges)
                }
                return@label
            }

            // Language
            var language = ui.lang
            // "de-AT" gives language "de" and region "AT"; "de" leaves region null; in "a-b-c"
            // only the first two parts are used.
            var region: String? = null
            if (ui.lang?.contains("-") == true) {
                language = ui.lang.split("-")[0]
                region = ui.lang.split("-")[1]
            }
            State.language = language
            State.region = region

            // Title
            (page.activity as AppCompatActivity).supportActionBar?.title = ui.title

            // Segments
            val name = ui.segments?.takeIf { it.isNotEmpty() }?.run {
                page.setSegment(ui.segments)
                filter { it.selected }.map { it.name }.firstOrNull()
            }

            // Buttons
            page.buttons = ui.buttons

            // Preselect segment / tab
            GlobalScope.launch {
                inspectDomIcons(page, name)
            }

            // Tabs
            val prefs = State.storage.edit()
            // Tab data is written synchronously before Tabs.loadTitles is called.
            prefs.putString("tabs", JSONArray(ui.tabs).toString())
            prefs.commit()
            Tabs.loadTitles()

            // Badges
            if (!justcheck && ui.badges != null) {
                Badger.refresh(ui.badges)
            }
            // Accounts
            if (!justcheck && State.account != null && ui.accounts != null && page == Tabs.me && page.url eq Route.Me) {
                // Rebuilds the reachability map: the current account is true and each other
                // account URL gets a HEAD request whose success is stored by host. navigate uses
                // this map for "#switch" links.
                State.accounts = mutableMapOf()
                State.accounts[State.account!!] = true
                ui.accounts!!.forEach {
                    val account = Uri.parse(it).host
                    Buddy().fetch(it, "HEAD", false, callback = { _, success ->
                        if (account != null) State.accounts[account] = success
                    })
                }
            }

        }

        // Runs right after the UI script is queued and does not wait for its callback.
        page.webview.evaluateJavascript(JS.embedVersionNumber(), null)
    }

    /**
     * Reloads pages according to where the user came from (history) and which page is shown. The
     * fixed checks below run first and can each fire, then only the first matching spec applies.
     */
    fun decideReload(page: Page) {

        if (page == Tabs.me && State.account != null) {
            page.toggleScrollingOnMePage(true)
            page.webview.evaluateJavascript(JS.tapped("meMenu", "hide"), null)
        }

        // Reloads the pages in `reload` when returning from `history` to `page` or to a page matching `route`
        class Spec(
            val history: Route,
            val page: Page?,
            val route: Route? = null,
            val reload: List<Page?>,
            val force: Boolean = false,
            val hint: String
        )

        // Order matters because only the first match is used. A spec with a null page matches
        // through route instead, e.g. Shift history returning to a Plans page reloads that page
        // (PLANS 2). ME 6 reloads Tabs.me rather than the employees page.
        val specs = listOf(
            Spec(Route.Shift, Tabs.me, reload = listOf(page), hint = "ME 2 (Make shift available)"),
            Spec(Route.EditProfile, Tabs.me, force = true, reload = listOf(page), hint = "ME 3 (Saved profile, got back to Me page)"),
            Spec(Route.Absence, Tabs.me, reload = listOf(page), hint = "ME 4 (Create / edit / cancel absence on the Me page)"),
            Spec(Route.EditShift, Tabs.me, reload = listOf(page), hint = "ME 5 (Edit shift on the Hours tab)"),
            Spec(Route.Absence, Tabs.employees, reload = listOf(Tabs.me), hint = "ME 6 (Reload me/absence after calendar absence creation)"),

            Spec(Route.NewShift, null, route = Route.Plans, reload = listOf(page), hint = "PLANS 1 (Create new shift)"),
            Spec(Route.Shift, null, route = Route.Plans, reload = listOf(page), hint = "PLANS 2 (Make shift available)"),

            Spec(Route.Composer, Tabs.messages, reload = listOf(page), hint = "MESSAGES 2 (Compose)"),
            Spec(Route.Message, Tabs.messages, reload = listOf(page), hint = "MESSAGES 3 (Back to threads (to show newly pinned messages))"),

            Spec(Route.NewEmployee, Tabs.employees, force = true, reload = listOf(page), hint = "EMPLOYEE 2 (New)"),
            Spec(Route.Shift, null, route = Route.Employee, reload = listOf(page), hint = "EMPLOYEE 4A (Edit / Hours (changing the shift info with hours changing))"),
            Spec(Route.Worklog, null, route = Route.Employee, reload = listOf(page), hint = "EMPLOYEE 4B (Edit / Hours (changing the shift info with hours changing))"),
            Spec(Route.EditShift, null, route = Route.Employee, reload = listOf(page), hint = "EMPLOYEE 4C (Edit / Hours (changing the shift info with hours changing))"),
            Spec(Route.Employee, null, route = Route.Employees, force = true, reload = listOf(page), hint = "EMPLOYEE 5 (Edit / reload the main list)"),
            Spec(Route.Absence, null, route = Route.Employee, reload = listOf(page), hint = "EMPLOYEE 6 (Edit / create absence, reload employee page)")
        )

        if (history eq Route.PlanRequests && page.url == "") {
            print("ROTAS 1 (Submitting requests on a red schedule)")
            page.reload(true)
        }
        if ((history eq Route.DayMessages) && page.url eq Route.Plans) {
            print("PLANS 3 & MESSAGES 1 (Write day message)")
            page.reload()
            if (Tabs.isMessagesInited()) Tabs.messages?.reload()
        }
        if ((history eq Route.Absence) && page == Tabs.employees) {
            print("EMPLOYEE 1 - Approve absence & New absence")
            // On the employees tab, the first tab only refreshes the approval list in place; any
            // other tab gets a forced reload.
            if (page.switcher.selectedTabPosition == 0) {
                page.webview?.evaluateJavascript(JS.refreshApprovalList(), null)
            } else {
                page.reload(true)
            }
        }
        if (history eq Route.EditEmployee && page.url eq Route.Employee && page.url neq Route.EditEmployee) {
            print("EMPLOYEE 3 (Edit)")
            page.reload(true)
        }
        if (history eq Route.Absence && page.url eq Route.AbsenceList) {
            print("EMPLOYEE 7 (Handle absence approve from list)")
            page.reload(true)
            Tabs.employees?.reload(true)
        }
        if ((history eq Route.EditShift && history.endsWith("#back")) && page.url eq Route.Activity) {
            print("ACTIVITY 1 (Update changed shift)")
            val regex = "[^0-9]".toRegex()
            // Replaces non-digits with spaces and takes the last number, so
            // ".../logbook/shifts/57/edit/#back" gives 57. When no number parses, the method
            // returns early and the spec step is skipped.
            val shiftid: String = regex.replace(history, " ").trim().split(" ").lastOrNull() ?: return
            page.webview.evaluateJavascript(JS.updateWorklog(shiftid.toIntOrNull() ?: return), null)
        }
        // Both the count and first use the same predicate, so first always finds the match that
        // was counted.
        if (specs.filter { (history eq it.history) && (it.page == page || page.url eq it.route) }.count() > 0) {
            val spec = specs.first { (history eq it.history) && (it.page == page || page.url eq it.route) }
            println(spec.hint)
            spec.reload.forEach { it?.reload(spec.force) }
        }
    }

    /**
     * Sends one APPWIDGET_UPDATE broadcast, addressed to SmartplanWidget, carrying the ids of both
     * the normal and the wide widgets. With delay, it is sent after after(1.5).
     */
    fun refreshWidget(delay: Boolean) {
        val manager = AppWidgetManager.getInstance(App.shared)
        val widgetids = manager.getAppWidgetIds(ComponentName(App.shared, SmartplanWidget::class.java))
        val widgetidsWide = manager.getAppWidgetIds(ComponentName(App.shared, SmartplanWidgetWide::class.java))

        val intent = Intent(App.shared, SmartplanWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetids + widgetidsWide)
        }
        if (delay) {
            after(1.5) { App.shared.sendBroadcast(intent) }
        } else {
            App.shared.sendBroadcast(intent)
        }
    }
}
