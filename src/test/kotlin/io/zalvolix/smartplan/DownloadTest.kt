package io.zalvolix.smartplan

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.ContextMenu
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Pdf
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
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

    @Test
    fun attachmentDownloadShowsItsProgressInThePage() {
        Host.launch("acme")
        val (_, thread) = modal { putExtra("url", "https://acme.main.example/messages/thread/4/"); putExtra("pushed", true) }
        val url = "https://acme.main.example/attachments/10/"
        Host.follow(thread, url)
        Host.answer(thread.webview, "parseAttachmentMeta('filename', '/attachments/10/')", "\"notes.docx\"")
        Host.answer(thread.webview, "embedProgressIndicator('/attachments/10/', false)", "null")
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast())
        Host.answer(thread.webview, "parseAttachmentMeta('filename', '/attachments/10/')", "\"notes.docx\"")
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
