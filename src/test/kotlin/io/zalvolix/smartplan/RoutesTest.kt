/*
 * Runs the route-table fetch from start to end against a local HTTPS mock server. Launching
 * requests /utils/mobile_url_routes/, and the JSON answer replaces Router.urls and is stored under
 * the urls key. Because the Me pattern changed, the Me tab loads its new URL. Finally the private
 * defaults method is called by reflection to show that a later start begins from the stored table.
 */
package io.zalvolix.smartplan

import io.zalvolix.smartplan.screens.Tabs
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    @Test
    fun fetchedRouteTableIsStoredAndReloadsChangedTabs() {
        val server = Host.httpsServer()
        server.enqueue(MockResponse().setBody("""{"me": {"name": "Me", "pattern": "/me2/"}, "rotas": {"name": "Rotas", "pattern": "/"},
            "activity": {"name": "Activity", "pattern": "/activity/"}, "plans": {"name": "Plans", "pattern": "/plans/<int:plan_id>/weeks/"}}"""))
        Host.launch("acme")
        // The fetch finishes asynchronously, so the test waits until the Me pattern has changed
        // before it inspects the request.
        Host.await { Router.urls[Route.Me] == listOf("/me2/") }
        assertEquals("/utils/mobile_url_routes/", server.takeRequest().path)

        assertEquals(listOf("https://acme.main.example/"), Router.urls[Route.Rotas])
        assertEquals(listOf("/plans/[0-9]+/weeks/"), Router.urls[Route.Plans])
        // PDF is missing from the answer, so its default pattern is kept.
        assertEquals(listOf("/files/.+/\\?pdf"), Router.urls[Route.PDF])
        val stored = JSONObject(State.storage.getString("urls", null)!!)
        assertEquals("/me2/", stored.getJSONArray("Me").getString(0))
        Host.idle()
        assertEquals("https://acme.main.example/me2/", shadowOf(Tabs.me.webview).lastLoadedUrl)

        // the next start reads the stored table
        val defaults = Router::class.java.getDeclaredMethod("defaults").apply { isAccessible = true }
        assertEquals(Router.urls.toMap(), (defaults.invoke(Router) as Map<*, *>).toMap())
        server.shutdown()
    }
}
