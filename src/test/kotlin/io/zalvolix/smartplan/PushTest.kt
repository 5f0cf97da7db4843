package io.zalvolix.smartplan

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Tabs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /** The tab pager and the Me page report ready, as they do once the Me page shows its segments. */
    private fun ready() {
        // Sets two segments on the Me page, then idles so any work waiting on readiness runs.
        Tabs.me.setSegment(listOf(UI.Segment("Shifts", "shifts", true), UI.Segment("Absence", "absence", false)))
        Host.idle()
    }

    @Test
    fun receivedMessageMarksReadAndReloadsItsTab() {
        // One empty response is queued for the mark-as-read POST.
        val server = MockWebServer().apply { enqueue(MockResponse()); start() }
        Host.launch("acme")
        ready()
        // Blanked first, so the later lastLoadedUrl can only come from the push reload.
        Tabs.me.webview.loadUrl("about:blank")
        Radio().onMessageReceived(RemoteMessage.Builder("sender@gcm.googleapis.com")
            .addData("url", "https://acme.main.example/me/?tab=shifts").addData("mark_as_read_url", server.url("/read/5/").toString()).build())
        Host.idle()
        server.takeRequest().let { assertEquals("POST", it.method); assertEquals("/read/5/", it.path) }
        // The tab reload drops the ?tab=shifts query.
        assertEquals("https://acme.main.example/me/", shadowOf(Tabs.me.webview).lastLoadedUrl)
        server.shutdown()
    }

    @Test
    fun tappedNotificationJumpsToItsPage() {
        val tapped = Intent(App.shared, Main::class.java).putExtra("url", "https://acme.main.example/messages/thread/5/#push")
        Host.launch("acme", tapped)
        shadowOf(App.shared).clearNextStartedActivities()
        ready()
        // The #push thread URL selects the Messages tab and opens a Modal with the fragment
        // removed from url.
        assertEquals(R.id.messages, Tabs.tabbar.selectedItemId)
        shadowOf(App.shared).nextStartedActivity.let {
            assertEquals(Modal::class.java.name, it.component?.className)
            assertEquals("https://acme.main.example/messages/thread/5/", it.getStringExtra("url"))
        }
    }

    @Test
    fun smartplanLinkOpensThePlan() {
        Host.launch("acme", Intent(Intent.ACTION_VIEW, Uri.parse("smartplan://acme.main.example/plans/3/weeks/")).setClass(App.shared, Main::class.java))
        shadowOf(App.shared).clearNextStartedActivities()
        ready()
        assertEquals(R.id.rotas, Tabs.tabbar.selectedItemId)
        // The smartplan scheme is replaced by http in the URL that is opened.
        assertEquals("http://acme.main.example/plans/3/weeks/", shadowOf(App.shared).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun registrationAsksForNotificationsThenForTheToken() {
        val main = Host.launch("acme").get()
        shadowOf(main).lastRequestedPermission.let {
            assertEquals(3, it.requestCode)
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), it.requestedPermissions.toList())
        }
        // 0 is PackageManager.PERMISSION_GRANTED. After the grant and an idle, FirebaseMessaging
        // auto-init is still off.
        main.onRequestPermissionsResult(3, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        Host.idle()
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }
}
