/*
 * Checks how NavigationClient.performURL routes URLs from the tab pages and from pushed screens.
 * Fragment markers such as #present, #push, #back, #load, #replace and #rerouteToSchedule choose
 * the screen to start, the tab to select or the screen to close. Every test runs against a
 * MainActivity that start launches with subdomain acme and whose launch intents it clears, so
 * started() returns only what the test caused. Pushed screens are built from a targetUrl extra,
 * and each one's client is reached through its fragment's WebView. Logout, account switching,
 * external links, page titles, segments and the 404 title are covered too.
 */
package io.zalvolix.smartplan

import android.content.Intent
import android.webkit.WebView
import com.google.android.material.tabs.TabLayout
import io.zalvolix.smartplan.Model.Settings
import io.zalvolix.smartplan.Navigation.NavigationClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OlderNavigationTest {
    private val host = "https://acme.planner.example"
    private lateinit var main: MainActivity

    @Before
    fun start() {
        Host.providers()
        AppDelegate.appDelegate.storage.url = "acme"
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        // Drops the intents started during launch, so the first started() in a test sees only that
        // test's routing.
        shadowOf(App.shared).clearNextStartedActivities()
    }

    private fun started(): Intent = shadowOf(App.shared).nextStartedActivity

    /**
     * Builds any PushActivity subclass with the URL as its targetUrl extra, then idles so its
     * fragment has loaded before use.
     */
    private fun <T : PushActivity> push(kind: Class<T>, url: String): T =
        Robolectric.buildActivity(kind, Intent(App.shared, kind).putExtra("targetUrl", url)).setup().get().also { Host.idle() }

    /**
     * The cast requires the fragment's WebView client to be a NavigationClient.
     */
    private fun client(fragment: RefreshableBrowserFragment): NavigationClient = shadowOf(fragment.webView).webViewClient as NavigationClient

    @Test
    fun presentAndPushOpenTheirScreens() {
        val me = client(main.mePage)
        val routes = listOf("$host/shift/4/#present" to ShiftPresentActivity::class.java, "$host/messages/composer/#present" to PresentActivity::class.java,
            "$host/plans/2/weeks/#push" to SchedulePushActivity::class.java, "$host/people/7/#push" to EmployeePushActivity::class.java,
            "$host/messages/thread/3/#push" to PushActivity::class.java)
        // Each route returns true and starts its screen with the whole URL, fragment included, as
        // targetUrl.
        for ((url, screen) in routes) {
            assertTrue(me.performURL(url))
            started().let { assertEquals(screen.name, it.component?.className); assertEquals(url, it.getStringExtra("targetUrl")) }
        }
        // The content-disposition=attachment query is stripped from the targetUrl that is passed
        // on.
        assertTrue(me.performURL("$host/attachments/1/?content-disposition=attachment"))
        assertEquals("$host/attachments/1/", started().getStringExtra("targetUrl"))

        // A tab name before &push selects that tab on Main and also pushes the screen. With
        // &replace, only the tab is selected.
        assertTrue(me.performURL("$host/plans/2/weeks/#plans&push"))
        assertEquals(R.id.action_schedule, main.bottomNavigationView.selectedItemId)
        assertEquals(SchedulePushActivity::class.java.name, started().component?.className)
        assertTrue(me.performURL("$host/people/#people&push"))
        assertEquals(R.id.action_employees, main.bottomNavigationView.selectedItemId)
        assertEquals(EmployeePushActivity::class.java.name, started().component?.className)
        assertTrue(me.performURL("$host/me/#me&replace"))
        assertEquals(R.id.action_me, main.bottomNavigationView.selectedItemId)
        assertTrue(me.performURL("$host/people/#people&replace"))
        assertEquals(R.id.action_employees, main.bottomNavigationView.selectedItemId)
    }

    @Test
    fun backRerouteLoadAndReplaceFromPushedScreens() {
        val pushed = push(PushActivity::class.java, "$host/messages/thread/3/#push")
        val client = client(pushed.fragment)
        // #back returns false and finishes the pushed screen.
        assertFalse(client.performURL("$host/x/#back"))
        assertTrue(pushed.isFinishing)

        val other = push(PushActivity::class.java, "$host/messages/thread/4/#push")
        // #back&load also loads the URL, without its fragment, into Main's messaging page before
        // the screen finishes.
        assertFalse(client(other.fragment).performURL("$host/messages/thread/4/#back&load"))
        assertEquals("$host/messages/thread/4/", shadowOf(main.messagingPage.webView).lastLoadedUrl)
        assertTrue(other.isFinishing)

        shadowOf(App.shared).clearNextStartedActivities()
        val plans = push(SchedulePushActivity::class.java, "$host/plans/2/weeks/#push")
        // From a pushed screen, #replace brings MainActivity forward with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(client(plans.fragment).performURL("$host/me/#me&replace"))
        started().let { assertEquals(MainActivity::class.java.name, it.component?.className); assertTrue(it.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) }
        // #rerouteToSchedule returns false, sends MainActivity an intent with the EXIT extra, and
        // sets State.reroutToSchedule.
        assertFalse(client(plans.fragment).performURL("$host/plans/2/shifts/new/#rerouteToSchedule"))
        started().let { assertEquals(MainActivity::class.java.name, it.component?.className); assertTrue(it.getBooleanExtra("EXIT", false)) }
        assertTrue(io.zalvolix.smartplan.Util.State.reroutToSchedule)
        // a second later Main shows the schedule tab and pushes the plan
        Host.idle()
        assertEquals(R.id.action_schedule, main.bottomNavigationView.selectedItemId)
        // The rerouted URL's fragment is rewritten to #plans&push before the plan is pushed.
        started().let { assertEquals(SchedulePushActivity::class.java.name, it.component?.className); assertEquals("$host/plans/2/shifts/new/#plans&push", it.getStringExtra("targetUrl")) }
    }

    @Test
    fun accountsLogoutExternalAndPlainLinks() {
        val me = client(main.mePage)
        // Set first so the logout can be seen clearing it.
        Settings.getInstance().endpointArn = "arn"
        // Logout clears both the stored subdomain and endpointArn, then starts LoginActivity.
        assertTrue(me.performURL("$host/account/?logout=true"))
        assertNull(AppDelegate.appDelegate.storage.url)
        assertNull(Settings.getInstance().endpointArn)
        assertEquals(LoginActivity::class.java.name, started().component?.className)

        // #switch to another subdomain stores that host's first label, other, and starts
        // MainActivity.
        assertTrue(me.performURL("https://other.planner.example/#switch"))
        assertEquals("other", AppDelegate.appDelegate.storage.url)
        assertEquals(MainActivity::class.java.name, started().component?.className)

        // The ?next= URL passes the host's first label on as EXTRA_SUBDOMAIN.
        assertTrue(me.performURL("https://acme.planner.example/?next=/"))
        assertEquals("acme", started().getStringExtra("EXTRA_SUBDOMAIN"))

        // mailto links and hosts outside the app's domain open with ACTION_VIEW, carrying the link
        // unchanged as data.
        for (link in listOf("mailto:a@b.example", "https://elsewhere.example/page")) {
            assertTrue(me.performURL(link))
            started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(link, it.dataString) }
        }
        // loaded once, by the client with its header
        assertTrue(me.shouldOverrideUrlLoading(main.mePage.webView, "$host/me/settings/"))
        assertEquals("$host/me/settings/", shadowOf(main.mePage.webView).lastLoadedUrl)
        // a failed image does not close the page
        me.onReceivedError(main.mePage.webView, Host.request("https://cdn.planner.example/a.png", mainFrame = false), Host.nameNotResolved)
        // A null here means no activity was started since the last read.
        assertNull(shadowOf(App.shared).nextStartedActivity)
    }

    @Test
    fun pageTitleSegmentsAndThe404Title() {
        val person = push(EmployeePushActivity::class.java, "$host/people/7/#push")
        val view = person.fragment.webView
        shadowOf(view).webViewClient.onPageFinished(view, "$host/people/7/#push")
        // The app-title reply becomes the action bar title.
        Host.answer(view, "app-title", "\"Ann Berg\"")
        assertEquals("Ann Berg", person.supportActionBar!!.title)
        // Escaped quotes inside a title survive into the tab text. Because the second entry has
        // selected:true, the selected position is 1.
        Host.answer(view, "segmented-controller", JSONObject.quote("""[{"title":"Ann's \"shifts\"","selected":false},{"title":"Absence","selected":true}]"""))
        val tabs = person.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        assertEquals("Ann's \"shifts\"", tabs.getTabAt(0)!!.text)
        assertEquals(1, tabs.selectedTabPosition)
        tabs.getTabAt(0)!!.select()
        // Selecting a tab evaluates a goToTab call wrapped in try/catch; it is the last script
        // recorded for the view.
        assertEquals("try{goToTab(\"shifts\");}catch(e){}", Host.scripts(view).last().first)

        shadowOf(App.shared).clearNextStartedActivities()
        // A "404 Not Found" title starts LoginActivity, finishes the screen and clears the stored
        // subdomain.
        shadowOf(view).webChromeClient.onReceivedTitle(view, "404 Not Found")
        assertEquals(LoginActivity::class.java.name, started().component?.className)
        assertTrue(person.isFinishing)
        assertNull(AppDelegate.appDelegate.storage.url)
    }
}
