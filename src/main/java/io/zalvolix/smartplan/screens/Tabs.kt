/*
 * Holds the five web-backed pages of the main screen and wires them to a ViewPager2 and a bottom
 * navigation bar. setup must run first, since it assigns every lateinit page, the page list and
 * tabbar, and the other members read them. Picking a tab moves the pager to the matching index.
 * The pager's callback then sets the action-bar title, passes the page to Router and signals
 * Radio. initialLoad loads the Me page at once and the rest after a delay, while nuke wipes the
 * account, stored settings, cookies and web storage.
 */
package io.zalvolix.smartplan.screens

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.sentry.Sentry
import io.zalvolix.smartplan.App
import io.zalvolix.smartplan.R
import io.zalvolix.smartplan.Radio
import io.zalvolix.smartplan.Route
import io.zalvolix.smartplan.Router
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.utils.after
import io.zalvolix.smartplan.utils.fromRoute
import io.zalvolix.smartplan.utils.localised
import io.zalvolix.smartplan.utils.name
import org.json.JSONArray
import java.lang.ref.WeakReference

object Tabs {
    var page: WeakReference<Page>? = null

    lateinit var tabbar: BottomNavigationView
    lateinit var me: Page
    lateinit var rotas: Page
    lateinit var activity: Page
    lateinit var messages: Page
    lateinit var employees: Page

    /**
     * The order fixes each page's pager position and must match the indices 0 to 4 used by the tab
     * listener and loadTitles.
     */
    lateinit var list: Array<Page>

    val titles: Array<String> = arrayOf("ME", "ROTAS", "ACTIVITY", "MESSAGES", "EMPLOYEES")

    val current: Route
        get() {
        // Maps the selected menu item's resource name to a route; any unmatched name, including
        // employees, yields Route.Employees.
        return if (Tabs.tabbar.selectedItemId.name() == "me") Route.Me
        else if (Tabs.tabbar.selectedItemId.name() == "rotas") Route.Rotas
        else if (Tabs.tabbar.selectedItemId.name() == "activity") Route.Activity
        else if (Tabs.tabbar.selectedItemId.name() == "messages") Route.Messages
        else Route.Employees
    }

    /**
     * Reading messages before setup throws UninitializedPropertyAccessException, so callers can
     * check first.
     */
    fun isMessagesInited(): Boolean {
        return this::messages.isInitialized
    }

    fun setup(main: AppCompatActivity) {
        me = Page.newInstance(String.fromRoute(Route.Me)!!)
        rotas = Page.newInstance(String.fromRoute(Route.Rotas)!!)
        activity = Page.newInstance(String.fromRoute(Route.Activity)!!)
        messages = Page.newInstance(String.fromRoute(Route.Messages)!!)
        employees = Page.newInstance(String.fromRoute(Route.Employees)!!)

        list = arrayOf(me, rotas, activity, messages, employees)

        val pager = main.findViewById<ViewPager2>(R.id.pager)
        val adapter = SetupAdapter(main)

        with(pager) {
            this.adapter = adapter
            this.isUserInputEnabled = false
            // With swiping off, only the tab bar changes pages; a limit of 5 keeps all five
            // fragments alive.
            this.offscreenPageLimit = 5

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    main.supportActionBar?.title = adapter.titleForPosition(position)
                    // ViewPager2 tags its fragments "f" + position
                    val page = main.supportFragmentManager.findFragmentByTag("f$position") ?: return
                    val view = page as Page
                    Router.inspectDOM(view, true)
                    // The activity page reloads when it has no segments yet or its switcher shows
                    // the tab at index 1.
                    if (view == activity && (view.segments == null || view.switcher.selectedTabPosition == 1)) view.reload(true)
                    Radio.shared.event(true, null, null, null)
                }
            })
        }

        main.supportActionBar?.title = adapter.titleForPosition(0)
        main.supportActionBar?.elevation = 0f

        tabbar = main.findViewById<BottomNavigationView>(R.id.tabbar)
        tabbar.setOnItemSelectedListener {
            if (it.itemId == R.id.me) pager.setCurrentItem(0, false)
            if (it.itemId == R.id.rotas) pager.setCurrentItem(1, false)
            if (it.itemId == R.id.activity) pager.setCurrentItem(2, false)
            if (it.itemId == R.id.messages) pager.setCurrentItem(3, false)
            if (it.itemId == R.id.employees) pager.setCurrentItem(4, false)
            // Returning true lets the bar show the tapped item as selected.
            true
        }

        // Runs last because it writes into tabbar, which is assigned just above.
        loadTitles()
    }

    fun initialLoad(updateURLs: Boolean = false) {
        Sentry.configureScope { scope -> scope.setTag("url", State.account ?: "") }
        after(1) { Radio.shared.start(me.requireActivity()) }

        // Reassigns each page URL from its route before loading, so changed routes take effect.
        if (updateURLs) {
            me.url = String.fromRoute(Route.Me)!!
            rotas.url = String.fromRoute(Route.Rotas)!!
            activity.url = String.fromRoute(Route.Activity)!!
            messages.url = String.fromRoute(Route.Messages)!!
            employees.url = String.fromRoute(Route.Employees)!!
        }

        me.load()
        // The other four pages load after a delay, once Me has been asked to load.
        after(1.5) { reload() }
    }

    fun reload() {
        rotas.load()
        activity.load()
        messages.load()
        employees.load()
    }

    // Custom tab titles stored under "tabs" win over the localised defaults when all five are present
    fun getTitles(): ArrayList<String>? {
        val main = arrayListOf("me".localised(), "rotas".localised(), "activity".localised(), "messages".localised(), "employees".localised())
        val custom = arrayListOf<String>()
        val data = State.storage.getString("tabs", null)

        if (data != null) {
            val dict = JSONArray(data)

            for (i in 0 until dict.length()) {
                custom.add(dict.get(i) as String)
            }
        }

        // For example, three stored titles fall back to the localised set, while six are kept and
        // loadTitles uses the first five; malformed JSON or a non-string entry throws.
        return if (custom.count() >= 5) custom else main
    }

    fun loadTitles() {
        val titles = Tabs.getTitles() ?: return

        tabbar.menu.findItem(R.id.me).title = titles[0]
        tabbar.menu.findItem(R.id.rotas).title = titles[1]
        tabbar.menu.findItem(R.id.activity).title = titles[2]
        tabbar.menu.findItem(R.id.messages).title = titles[3]
        tabbar.menu.findItem(R.id.employees).title = titles[4]
    }

    fun nuke() {
        WebView(App.shared).clearCache(true)
        State.account = null
        // Clearing all preferences also drops any custom tab titles stored under tabs.
        State.storage.edit().clear().apply()

        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        CookieManager.getInstance().removeSessionCookies(null)

        WebStorage.getInstance().deleteAllData()
    }

    fun thread(closure: () -> Unit) {
        // Always queues the closure on the main looper, even from the main thread, so it runs
        // later.
        Handler(Looper.getMainLooper()).post {
            closure()
        }
    }
}
