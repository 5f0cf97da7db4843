package io.zalvolix.smartplan

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ContextMenu
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.DownloadProgressUpdater
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Pdf
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private fun manager(page: Page) = shadowOf(page.requireActivity().getSystemService(DownloadManager::class.java))

    private fun modal(extras: Intent.() -> Unit): Pair<Modal, Page> {
        val modal = Robolectric.buildActivity(Modal::class.java, Intent(App.shared, Modal::class.java).apply(extras)).setup().get()
        return modal to modal.findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>()
    }

    private val url = "https://acme.main.example/attachments/10/"

    /** A message thread follows its attachment link and answers the download's scripts. */
    private fun attachment(): Page {
        Host.launch("acme")
        val (_, thread) = modal { putExtra("url", "https://acme.main.example/messages/thread/4/"); putExtra("pushed", true) }
        Host.follow(thread, url)
        Host.answer(thread.webview, "parseAttachmentMeta('filename', '/attachments/10/')", "\"notes.docx\"")
        Host.answer(thread.webview, "embedProgressIndicator('/attachments/10/', false)", "null")
        Host.answer(thread.webview, "parseAttachmentMeta('filename', '/attachments/10/')", "\"notes.docx\"")
        return thread
    }

    @Test
    fun attachmentDownloadShowsItsProgressInThePage() {
        val thread = attachment()
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast())
        assertEquals(url, shadowOf(thread.webview).lastLoadedUrl)

        shadowOf(thread.webview).downloadListener.onDownloadStart(url, "agent", "attachment", "application/msword", 2048)
        val request = shadowOf(manager(thread).getRequest(0))
        assertEquals("notes.docx", request.title)
        request.totalSize = 2048
        request.bytesSoFar = 512
        Host.await { Host.scripts(thread.webview).any { it.first == "window.native?.updateProgress('/attachments/10/', 25)" } }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        Host.await { Host.scripts(thread.webview).any { it.first == "window.native?.removeProgress('/attachments/10/')" } }
        assertTrue(Host.scripts(thread.webview).any { it.first == "window.native?.updateProgress('/attachments/10/', 100)" })
    }

    @Test
    fun failedOrRemovedDownloadEndsItsProgress() {
        val thread = attachment()
        val listener = shadowOf(thread.webview).downloadListener
        val removals = { Host.scripts(thread.webview).count { it.first == "window.native?.removeProgress('/attachments/10/')" } }
        listener.onDownloadStart(url, "agent", "attachment", "application/msword", 2048)
        shadowOf(manager(thread).getRequest(0)).status = DownloadManager.STATUS_FAILED
        Host.await { removals() == 1 }
        listener.onDownloadStart(url, "agent", "attachment", "application/msword", 2048)
        thread.requireActivity().getSystemService(DownloadManager::class.java).remove(1)
        Host.await { removals() == 2 }
        assertFalse(Host.scripts(thread.webview).any { it.first.endsWith(", 100)") })
    }

    @Test
    fun progressUpdaterWaitsForTheSizeAndEndsWhenInterrupted() {
        val manager = App.shared.getSystemService(DownloadManager::class.java)
        // ids count from 0, and the updater polls only for a positive id
        val request = { manager.enqueue(DownloadManager.Request(Uri.parse(url))) }
        request()
        val id = request()
        shadowOf(shadowOf(manager).getRequest(id)).apply { totalSize = -1; bytesSoFar = 100 }
        val reported = mutableListOf<Long>()
        val failures = mutableListOf<Throwable>()
        val updater = DownloadProgressUpdater(manager, id, object : DownloadProgressUpdater.DownloadProgressListener {
            override fun updateProgress(progress: Long) { reported.add(progress) }
        })
        updater.setUncaughtExceptionHandler { _, e -> failures.add(e) }
        updater.start()
        Thread.sleep(600)
        updater.interrupt()
        updater.join(2000)
        assertFalse(updater.isAlive)
        assertEquals(listOf<Long>(), reported)
        assertEquals(listOf<Throwable>(), failures)
    }

    @Test
    fun longPressedImageInModalIsQueuedWithItsName() {
        Host.launch("acme")
        val (modal, page) = modal { putExtra("url", "https://acme.main.example/attachments/9/"); putExtra("pushed", true); putExtra("imageName", "photo.jpg") }
        shadowOf(page.webview).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://acme.main.example/media/9.jpg"))
        // the framework's context menu for the long press
        val menu = Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context::class.java).newInstance(modal) as ContextMenu
        modal.onCreateContextMenu(menu, page.webview, null)
        assertEquals("Download image?", menu.javaClass.getMethod("getHeaderTitle").invoke(menu).toString())
        menu.performIdentifierAction(1, 0)
        val request = shadowOf(manager(page).getRequest(0))
        assertEquals("photo.jpg", request.title)
        assertEquals("https://acme.main.example/media/9.jpg", request.uri.toString())
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pdfScreenFetchesTheFileWithTheWebViewsCookies() {
        Host.launch("acme")
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("%PDF-1.4\n%%EOF\n")); start() }
        val url = server.url("/files/7/?pdf").toString()
        CookieManager.getInstance().setCookie(url, "sessionid=abc")
        val pdf = Robolectric.buildActivity(Pdf::class.java, Intent(App.shared, Pdf::class.java).putExtra("url", url)).setup().get()
        assertEquals("sessionid=abc", server.takeRequest().getHeader("cookie"))
        Host.idle()
        // pdfium cannot render here, so the document never reports loaded and the progress stays
        assertEquals(View.VISIBLE, pdf.findViewById<View>(R.id.progressBar).visibility)
        server.shutdown()
    }
}
