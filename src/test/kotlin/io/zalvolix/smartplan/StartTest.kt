/*
 * Launches the app without an account and checks the first screen: the five tab titles in order,
 * Me as both the selected tab and the action bar title, the release settings, and that the login
 * page is presented. The presented intent is then built into a real Modal to see which URL its
 * Page fragment loads.
 */
package io.zalvolix.smartplan

import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensFiveTabsAndPresentsLoginWithoutAccount() {
        val main = Host.launch().get()

        val menu = Tabs.tabbar.menu
        assertEquals(listOf("Me", "Rotas", "Activity", "Messages", "Employees"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals("Me", main.supportActionBar?.title)
        assertEquals(R.id.me, Tabs.tabbar.selectedItemId)
        // a release build: no remote debugging of the pages, and the up button does not crash
        assertFalse(ScriptedWebView.debugging)
        assertFalse(main.onSupportNavigateUp())

        val presented = shadowOf(App.shared).nextStartedActivity
        assertEquals(Modal::class.java.name, presented.component?.className)
        // Building the Modal from the recorded intent runs it with exactly the extras the app set.
        val modal = Robolectric.buildActivity(Modal::class.java, presented).setup().get()
        val page = modal.findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>()
        assertEquals("https://www.main.example/account/login/", shadowOf(page.webview).lastLoadedUrl)
    }
}
