package io.zalvolix.smartplan

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.webkit.CookieManager
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun logoutClearsEverythingAndRestartsLoggedOut() {
        val main = Host.launch("acme").get()
        shadowOf(App.shared).clearNextStartedActivities()
        State.storage.edit().putString("widgetdata", "{}").putString("tabs", "[]").commit()
        CookieManager.getInstance().setCookie("https://acme.main.example/", "sessionid=abc")

        assertTrue(Host.follow(Tabs.me, "https://acme.main.example/account/?logout=true"))
        assertNull(State.account)
        assertNull(State.storage.getString("url", null))
        assertNull(State.storage.getString("widgetdata", null))
        assertNull(State.storage.getString("tabs", null))
        assertNull(CookieManager.getInstance().getCookie("https://acme.main.example/"))
        assertTrue(main.isFinishing)
        shadowOf(App.shared).nextStartedActivity.let {
            assertEquals(Main::class.java.name, it.component?.className)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        Host.idle()
        assertTrue(shadowOf(App.shared).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })
    }
}
