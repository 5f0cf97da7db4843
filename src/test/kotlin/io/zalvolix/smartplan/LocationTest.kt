package io.zalvolix.smartplan

import android.Manifest
import android.content.Intent
import android.location.Location
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private fun locate() {
        val bridge = shadowOf(Tabs.me.webview).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("locate", Boolean::class.java).invoke(bridge, true)
    }

    @Test
    fun locateAnswersThePageWithAFreshFixOrTheError() {
        Host.launch("acme")
        Sonar.position = Location("fused").apply { latitude = 55.5; longitude = 12.25; accuracy = 8f; time = System.currentTimeMillis() }
        locate()
        Host.await { Host.scripts(Tabs.me.webview).any { it.first.startsWith("window.native?.locationSuccess") } }
        assertEquals("""window.native?.locationSuccess('{"latitude": 55.5, "longitude": 12.25, "accuracy": 8.0}')""",
            Host.scripts(Tabs.me.webview).last { it.first.contains("location") }.first)

        // without Play services the location settings check fails
        Sonar.position = null
        locate()
        Host.await { Host.scripts(Tabs.me.webview).any { it.first == "window.native?.locationError(2)" } }
    }

    @Test
    fun permissionAnswersCompleteThePendingRequest() {
        val main = Host.launch("acme").get()
        val modal = Robolectric.buildActivity(Modal::class.java, Intent(App.shared, Modal::class.java).putExtra("url", "https://acme.main.example/shift/1/")).setup().get()
        val answers = mutableListOf<Int?>()
        for (activity in listOf(main, modal)) {
            Sonar.permissionCallback = { answers.add(it) }
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
            shadowOf(App.shared).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(0))
            shadowOf(App.shared).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
            shadowOf(App.shared).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        assertEquals(listOf(1, 6, null, 1, 6, null), answers)
    }
}
