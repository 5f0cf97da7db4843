package io.zalvolix.smartplan

import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun handoffStoresAccountAndNextMeLoadsAllTabs() {
        Host.launch()
        val modal = Robolectric.buildActivity(Modal::class.java, shadowOf(App.shared).nextStartedActivity).setup().get()
        val login = modal.findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>()

        assertTrue(Host.follow(login, "https://acme.main.example/account/handoff/?token=1"))
        assertEquals("acme.main.example", State.account)
        assertEquals("acme.main.example", State.storage.getString("url", null))

        assertTrue(Host.follow(login, "https://acme.main.example/?next=me/"))
        assertTrue(modal.isFinishing)
        Host.idle(3)
        val loaded = Tabs.list.map { shadowOf(it.webview).lastLoadedUrl }
        assertEquals(listOf("https://acme.main.example/me/", "https://acme.main.example/", "https://acme.main.example/activity/",
            "https://acme.main.example/messages/inbox/", "https://acme.main.example/account/members/"), loaded)
    }
}
