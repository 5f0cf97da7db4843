/*
 * Tests screens.Page against the JSON its page exposes as window.native. finish runs the client's
 * start and finish callbacks, then answers the JSON.stringify(window.native) script. After that
 * come the toolbar title, locale, segments, tab titles, badges, menu buttons and account checks.
 * Before each test a MockWebServer is started to serve icons and account probes, and Main is
 * launched on acme; the server is shut down after each test. Other tests cover menu and segment
 * scripts, the Modal close button, and pull-to-refresh being turned off by a sideways drag on a
 * plans page.
 */
package io.zalvolix.smartplan

import android.content.Intent
import android.view.MenuItem
import android.view.MotionEvent
import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Tabs
import io.zalvolix.smartplan.utils.hash
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageUiTest {
    private val server = MockWebServer()
    private lateinit var main: Main

    @Before
    fun start() {
        server.start()
        main = Host.launch("acme").get()
    }

    @After
    fun stop() = server.shutdown()

    /** The page finishes loading and its window.native answers with [ui]. */
    private fun finish(page: Page, ui: JSONObject) {
        val client = shadowOf(page.webview).webViewClient
        client.onPageStarted(page.webview, page.url, null)
        client.onPageFinished(page.webview, page.url)
        // The ui object is quoted as a JSON string, the form in which a script result comes back
        // from the WebView.
        Host.answer(page.webview, "JSON.stringify(window.native)", JSONObject.quote(ui.toString()))
    }

    /**
     * lang en-GB splits into language en and region GB. Also set: one button with the given icon,
     * two segments with the second selected, five tab titles, a badge count per tab, and the
     * server root as the only account.
     */
    private fun ui(icon: String) = JSONObject()
        .put("lang", "en-GB").put("title", "Ann's \"week\"")
        .put("buttons", JSONArray().put(JSONObject().put("name", "meMenu").put("icon_url", icon).put("label", "Menu").put("animation", "rotate")))
        .put("segments", JSONArray().put(JSONObject().put("title", "Shifts").put("name", "shifts").put("selected", false))
            .put(JSONObject().put("title", "Absence").put("name", "absence").put("selected", true)))
        .put("tabs", JSONArray(listOf("I", "Plans", "News", "Inbox", "Staff")))
        .put("badges", JSONObject().put("me", 1).put("rotas", 0).put("activity", 2).put("messages", 3).put("employees", 4))
        .put("accounts", JSONArray().put(server.url("/").toString()))

    @Test
    fun finishedPageAppliesItsUi() {
        // Only /icon.png gets a body; every other path, including the account probe, gets an empty
        // default response.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/icon.png") MockResponse().setBody(Buffer().write(java.util.Base64.getDecoder().decode(PNG))) else MockResponse()
        }
        val icon = server.url("/icon.png").toString()
        finish(Tabs.me, ui(icon))

        assertEquals("Ann's \"week\"", main.supportActionBar?.title)
        assertEquals("en", State.language)
        assertEquals("GB", State.region)
        assertEquals(2, Tabs.me.switcher.tabCount)
        assertEquals(1, Tabs.me.switcher.selectedTabPosition)
        assertEquals(listOf("I", "Plans", "News", "Inbox", "Staff"), (0 until 5).map { Tabs.tabbar.menu.getItem(it).title.toString() })
        // A count of 2 shows as the Activity badge number, while a count of 0 hides the Rotas
        // badge.
        assertEquals(2, Tabs.tabbar.getBadge(R.id.activity)!!.number)
        assertFalse(Tabs.tabbar.getBadge(R.id.rotas)!!.isVisible)
        assertTrue(Tabs.tabbar.getBadge(R.id.employees)!!.isVisible)

        // Menu item ids are the button name's hashCode. The icon arrives asynchronously, hence the
        // await.
        Host.await { Tabs.me.menu.findItem("meMenu".hashCode())?.icon != null }
        // The icon is saved in filesDir under hash of its URL.
        assertTrue(App.shared.filesDir.resolve(hash(icon)).length() > 0)
        // The account entry, keyed by host name, becomes true. Two requests are taken because the
        // icon fetch and the HEAD probe can arrive in either order.
        Host.await { State.accounts[server.hostName] == true }
        assertTrue((1..2).map { server.takeRequest() }.any { it.method == "HEAD" && it.path == "/" })

        // With adminPanelHidden set, the next Badger.refresh hides the Employees badge even though
        // its count is 4.
        State.storage.edit().putBoolean("adminPanelHidden", true).commit()
        Badger.refresh()
        assertFalse(Tabs.tabbar.getBadge(R.id.employees)!!.isVisible)
    }

    @Test
    fun buttonsAndSegmentsTalkToThePage() {
        // The 404 answers the icon request and the empty response answers the account probe. The
        // menu item still appears without its icon.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse())
        finish(Tabs.me, ui(server.url("/missing.png").toString()))
        Host.await { Tabs.me.menu.findItem("meMenu".hashCode()) != null }
        // Recorded so the test can show that the tap inverts it.
        val enabled = Tabs.me.swipelayout!!.isEnabled

        assertTrue(Tabs.me.onOptionsItemSelected(Tabs.me.menu.findItem("meMenu".hashCode())))
        // The tap sends tapped with the button name and 'show' to the page.
        assertEquals("window.native?.tapped('meMenu', 'show')", Host.scripts(Tabs.me.webview).last().first)
        assertEquals(!enabled, Tabs.me.swipelayout!!.isEnabled)

        Tabs.me.switcher.getTabAt(0)!!.select()
        assertTrue(Host.scripts(Tabs.me.webview).any { it.first.contains("window.native?.switchToSegment('shifts')") })

        val intent = Intent(App.shared, Modal::class.java).putExtra("url", "https://acme.main.example/shift/1/")
        val modal = Robolectric.buildActivity(Modal::class.java, intent).setup().get()
        val page = modal.findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>()
        // The close button's menu id is the hashCode of "close-native".
        val close: MenuItem = page.menu.findItem("close-native".hashCode())
        assertNotNull(close)
        page.onOptionsItemSelected(close)
        assertTrue(modal.isFinishing)
    }

    @Test
    fun plansPageTurnsOffPullToRefreshForASidewaysDrag() {
        val plans = Page.newInstance("https://acme.main.example/plans/3/weeks/")
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, plans).commitNow()
        val drag = shadowOf(plans.webview).onTouchListener
        drag.onTouch(plans.webview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The move is 10 sideways and 5 down from the touch, which turns the refresh layout off.
        drag.onTouch(plans.webview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 5f, 0))
        assertFalse(plans.swipelayout!!.isEnabled)
    }

    companion object {
        // a 1x1 PNG
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
