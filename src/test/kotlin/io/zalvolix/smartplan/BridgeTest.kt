package io.zalvolix.smartplan

import android.provider.Settings
import android.widget.Toast
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private fun call(method: String, vararg args: Any) {
        val bridge = shadowOf(Tabs.me.webview).getJavascriptInterface("Android")
        bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        Host.idle()
    }

    @Test
    fun androidBridgeMethods() {
        Host.launch("acme")
        shadowOf(App.shared).clearNextStartedActivities()

        call("messageSent")
        Tabs.rotas.url = "https://acme.main.example/plans/1/weeks/"
        call("languageChange")
        assertEquals("https://acme.main.example/plans/1/weeks/", shadowOf(Tabs.rotas.webview).lastLoadedUrl)

        call("openSettings", "location")
        shadowOf(App.shared).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:io.zalvolix.smartplan", it.dataString)
        }

        for (clock in listOf("clockIn", "clockOut")) {
            Host.scripts(Tabs.me.webview).clear()
            Tabs.activity.url = "https://acme.main.example/activity/?$clock"
            call(clock, "{}")
            assertTrue(Host.scripts(Tabs.me.webview).any { it.first == JS.domLoad() })
            assertEquals("https://acme.main.example/activity/?$clock", shadowOf(Tabs.activity.webview).lastLoadedUrl)
        }

        Badger.refresh(UI.Badges(0, 0, 5, 0, 0))
        call("activityFeedReloaded")
        assertFalse(Tabs.tabbar.getBadge(R.id.activity)!!.isVisible)

        call("toggleAdminPanel")
        assertTrue(State.storage.getBoolean("adminPanelHidden", false))
        assertEquals("window.native?.tapped('employeesMenu', null)", Host.scripts(Tabs.me.webview).last().first)

        call("toast", """{"message": "Saved", "duration": 3}""")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}
