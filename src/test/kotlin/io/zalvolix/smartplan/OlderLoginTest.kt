/*
 * Exercises the login screen's WebView client under Robolectric. Each test builds a LoginActivity,
 * takes the WebView that is the first child of its content view, and calls the client's
 * shouldOverrideUrlLoading, onReceivedError and onPageFinished directly with built requests. The
 * assertions read what the client leaves behind: the subdomain stored in AppDelegate storage, the
 * URL last loaded into the view, the next activity the application started, and whether the login
 * screen is finishing. The last test checks the list of subdomain URLs from NavigationClient as a
 * fixed, ordered array.
 */
package io.zalvolix.smartplan

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import io.zalvolix.smartplan.Navigation.NavigationClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OlderLoginTest {
    /**
     * Host.providers() runs before the activity is built, so setup already sees what it provides.
     * The cast depends on the WebView being the first child of android.R.id.content.
     */
    private fun login(): Pair<LoginActivity, WebView> {
        Host.providers()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return login to login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test
    fun handoffStoresTheSubdomainAndNextMeOpensMain() {
        val (login, view) = login()
        assertEquals("https://auth.planner.example/login/", shadowOf(view).lastLoadedUrl)
        val client = shadowOf(view).webViewClient
        // The handoff URL is not overridden (false), yet its first host label, acme, is already
        // stored as the subdomain.
        assertFalse(client.shouldOverrideUrlLoading(view, Host.request("https://acme.planner.example/account/handoff/?t=1")))
        assertEquals("acme", AppDelegate.appDelegate.storage.url)

        // After the handoff has stored the subdomain, the ?next=me/ URL is what starts
        // MainActivity and finishes the login screen.
        client.shouldOverrideUrlLoading(view, Host.request("https://acme.planner.example/?next=me/"))
        assertEquals(MainActivity::class.java.name, shadowOf(App.shared).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun activationLinkIsLoadedInsteadOfTheLoginPage() {
        val (_, view) = login()
        // With State.activationURL set, a request for the login page is overridden (true) and the
        // activation link is loaded in its place.
        io.zalvolix.smartplan.Util.State.activationURL = Uri.parse("https://acme.planner.example/account/activate/x/")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, Host.request("https://acme.planner.example/login/")))
        assertEquals("https://acme.planner.example/account/activate/x/", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun profileAfterLoginReturnsToMainThenLoadsTheProfile() {
        val (_, view) = login()
        val client = shadowOf(view).webViewClient
        view.loadUrl("https://acme.planner.example/?next=me/")
        val profile = "https://acme.planner.example/account/profile/"
        assertFalse(client.shouldOverrideUrlLoading(view, Host.request(profile)))
        // The profile URL is not overridden, but it still starts MainActivity with the EXIT extra
        // set to true.
        shadowOf(App.shared).nextStartedActivity.let { assertEquals(MainActivity::class.java.name, it.component?.className); assertTrue(it.getBooleanExtra("EXIT", false)) }
        // the WebView goes on to the profile; a second later it is loaded again with the header
        view.loadUrl(profile)
        // The header only appears in lastAdditionalHttpHeaders after Host.idle has let the delayed
        // reload run.
        Host.idle()
        assertEquals(NavigationClient.ANDROID_HEADER, shadowOf(view).lastAdditionalHttpHeaders)
    }

    @Test
    fun personalPageHandsOverOnceLoaded() {
        val (login, view) = login()
        val client = shadowOf(view).webViewClient
        // A /me/ page on another subdomain is overridden and loaded by the client itself, so
        // lastLoadedUrl is that page.
        assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://team.planner.example/me/")))
        assertEquals("https://team.planner.example/me/", shadowOf(view).lastLoadedUrl)
        // a failed image does not close the page
        client.onReceivedError(view, Host.request("https://cdn.planner.example/a.png", mainFrame = false), Host.nameNotResolved)
        assertFalse(login.isFinishing)
        // Only onPageFinished for the /me/ page stores team as the subdomain and hands over to
        // MainActivity.
        client.onPageFinished(view, "https://team.planner.example/me/")
        assertEquals("team", AppDelegate.appDelegate.storage.url)
        assertEquals(MainActivity::class.java.name, shadowOf(App.shared).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun subdomainUrls() {
        // assertArrayEquals also checks order: me, root, events, messages inbox, people, each
        // under the given subdomain.
        assertArrayEquals(arrayOf("https://acme.planner.example/me/", "https://acme.planner.example/", "https://acme.planner.example/events/",
            "https://acme.planner.example/messages/inbox", "https://acme.planner.example/people/"), NavigationClient.generateSubdomainUrls("acme"))
    }
}
