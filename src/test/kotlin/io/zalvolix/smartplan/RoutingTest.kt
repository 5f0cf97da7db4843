/*
 * Follows link URLs with Host.follow from a tab or a modal page and checks where each one ends up.
 * The outcome can be which activity starts with which extras, which tab gets selected, which
 * webview loads what, or which page script runs. Fragment markers such as #present, #push, #back,
 * #load, #me, #replace and #switch choose the action and are dropped from the URL that is passed
 * on. Every test starts from a launched main screen with the recorded started activities cleared,
 * so started() returns the intent caused by the link just followed.
 */
package io.zalvolix.smartplan

import android.content.Intent
import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Pdf
import io.zalvolix.smartplan.screens.Tabs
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private val host = "https://acme.main.example"
    /**
     * Kept so that a test can check whether the main activity itself is finishing.
     */
    private lateinit var main: ActivityController<Main>

    @Before
    fun start() {
        main = Host.launch("acme")
        shadowOf(App.shared).clearNextStartedActivities()
    }

    /**
     * Pops the oldest intent not yet checked, so each call consumes exactly one.
     */
    private fun started(): Intent = shadowOf(App.shared).nextStartedActivity

    /**
     * Opens a Modal for the URL the way the app's intent would, and returns it together with the
     * Page fragment in its frag container so that links can be followed from inside the modal.
     */
    private fun modal(url: String, pushed: Boolean = true): Pair<Modal, Page> {
        val intent = Intent(App.shared, Modal::class.java).putExtra("url", url).putExtra("pushed", pushed)
        val modal = Robolectric.buildActivity(Modal::class.java, intent).setup().get()
        return modal to modal.findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>()
    }

    @Test
    fun presentAndPushOpenModalOrPdf() {
        // #present opens a Modal, and its url extra has the marker removed.
        assertTrue(Host.follow(Tabs.me, "$host/shift/12/#present"))
        started().let { assertEquals(Modal::class.java.name, it.component?.className); assertEquals("$host/shift/12/", it.getStringExtra("url")) }
        // A PDF link that is presented goes to the Pdf screen instead of a Modal.
        assertTrue(Host.follow(Tabs.me, "$host/files/7/?pdf#present"))
        assertEquals(Pdf::class.java.name, started().component?.className)
        assertTrue(Host.follow(Tabs.me, "$host/account/members/3/#push"))
        started().let { assertEquals("$host/account/members/3/", it.getStringExtra("url")); assertTrue(it.getBooleanExtra("pushed", false)) }
        assertTrue(Host.follow(Tabs.me, "$host/plans/3/weeks/#rerouteToSchedule"))
        assertEquals("$host/plans/3/weeks/", started().getStringExtra("url"))
        // Markers joined with & run together: #plans switches the bar to Rotas and #push opens the
        // page as pushed.
        assertTrue(Host.follow(Tabs.me, "$host/plans/4/weeks/#plans&push"))
        assertEquals(R.id.rotas, Tabs.tabbar.selectedItemId)
        started().let { assertEquals("$host/plans/4/weeks/", it.getStringExtra("url")); assertTrue(it.getBooleanExtra("pushed", false)) }
    }

    @Test
    fun backBackAndLoadAndMeReplace() {
        val (modal, page) = modal("$host/logbook/shifts/5/edit/")
        // #back finishes the modal, while Router.history keeps the followed URL with its marker.
        assertTrue(Host.follow(page, "$host/logbook/shifts/5/edit/#back"))
        assertEquals("$host/logbook/shifts/5/edit/#back", Router.history)
        assertTrue(modal.isFinishing)

        val (other, thread) = modal("$host/messages/composer/")
        // #back&load closes the modal and also loads the target URL in the Messages tab.
        assertTrue(Host.follow(thread, "$host/messages/thread/8/#back&load"))
        assertEquals("$host/messages/thread/8/", shadowOf(Tabs.messages.webview).lastLoadedUrl)
        assertTrue(other.isFinishing)

        Tabs.tabbar.selectedItemId = R.id.rotas
        // #me&replace selects the Me tab and loads the bare URL there, even when the link is
        // followed from Rotas.
        assertTrue(Host.follow(Tabs.rotas, "$host/me/?tab=absence#me&replace"))
        assertEquals(R.id.me, Tabs.tabbar.selectedItemId)
        assertEquals("$host/me/?tab=absence", shadowOf(Tabs.me.webview).lastLoadedUrl)
    }

    @Test
    fun accountSwitchingActivationAndExpiredLogin() {
        // State.accounts flags each known host. A #switch to a host flagged false leaves the
        // current account unchanged.
        State.accounts["other.main.example"] = false
        assertTrue(Host.follow(Tabs.me, "https://other.main.example/#switch"))
        assertEquals("acme.main.example", State.account)
        State.accounts["other.main.example"] = true
        assertTrue(Host.follow(Tabs.me, "https://other.main.example/#switch"))
        assertEquals("other.main.example", State.account)
        Host.idle()
        assertEquals("https://other.main.example/me/", shadowOf(Tabs.me.webview).lastLoadedUrl)

        // The afterActivation query finishes the main activity.
        assertTrue(Host.follow(Tabs.rotas, "https://acme.main.example/?afterActivation"))
        assertTrue(main.get().isFinishing)

        // A login URL clears State.account and presents that login page in a Modal.
        assertTrue(Host.follow(Tabs.rotas, "$host/account/acme/login/"))
        assertNull(State.account)
        started().let { assertEquals(Modal::class.java.name, it.component?.className); assertEquals("$host/account/acme/login/", it.getStringExtra("url")) }
    }

    @Test
    fun notifyAttachmentsAndDownloads() {
        // For a notify link, follow returns false and the Activity tab's webview loads the URL
        // itself.
        assertFalse(Host.follow(Tabs.activity, "$host/notify/1/"))
        assertEquals("$host/notify/1/", shadowOf(Tabs.activity.webview).lastLoadedUrl)

        val (_, thread) = modal("$host/messages/thread/4/")
        assertTrue(Host.follow(thread, "$host/attachments/9/"))
        // Host.answer supplies the page's result for parseAttachmentMeta. An image filename starts
        // an intent carrying url and imageName, while another file type runs the progress
        // indicator script with false.
        Host.answer(thread.webview, "parseAttachmentMeta('filename', '/attachments/9/')", "\"photo.jpg\"")
        started().let { assertEquals("$host/attachments/9/", it.getStringExtra("url")); assertEquals("photo.jpg", it.getStringExtra("imageName")) }

        assertTrue(Host.follow(thread, "$host/attachments/10/"))
        Host.answer(thread.webview, "parseAttachmentMeta('filename', '/attachments/10/')", "\"notes.docx\"")
        assertTrue(Host.scripts(thread.webview).any { it.first.contains("embedProgressIndicator('/attachments/10/', false)") })

        // A download link runs the progress indicator with true.
        assertTrue(Host.follow(Tabs.me, "$host/files/7/?download=true"))
        assertTrue(Host.scripts(Tabs.me.webview).any { it.first.contains("embedProgressIndicator('/files/7/?download=true', true)") })
    }

    @Test
    fun externalLinksLeaveTheApp() {
        // The mail, phone, message, fb and webcal schemes, plus a blog path on the account host,
        // all leave the app through ACTION_VIEW with the link unchanged.
        for (link in listOf("mailto:a@b.example", "tel:123", "sms:123", "fb:page", "$host/blog/post/", "webcal://acme.main.example/cal.ics")) {
            assertTrue(Host.follow(Tabs.me, link))
            started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(link, it.dataString) }
        }
        val (_, thread) = modal("$host/messages/thread/4/")
        // From a modal page, a link to another host also leaves the app.
        assertTrue(Host.follow(thread, "https://elsewhere.example/page"))
        assertEquals("https://elsewhere.example/page", started().dataString)
    }

    @Test
    fun otherLinksLoadInThePage() {
        assertTrue(Host.follow(Tabs.rotas, "$host/plans/3/weeks/"))
        assertEquals("$host/plans/3/weeks/", Tabs.rotas.url)
        assertEquals("$host/plans/3/weeks/", shadowOf(Tabs.rotas.webview).lastLoadedUrl)
        // Pages that the app loads carry an Android request header with this value.
        assertEquals("1.30.1", shadowOf(Tabs.rotas.webview).lastAdditionalHttpHeaders["Android"])
    }
}
