package io.zalvolix.smartplan

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.firebase.provider.FirebaseInitProvider
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.widget.SmartplanWidget
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit

/**
 * Plays the device's and the web pages' part: the content providers a device starts before the
 * app runs, a stored account, Main opened by the launcher, links a page follows and the answers
 * its scripts give.
 */
object Host {
    fun launch(account: String? = null, intent: Intent? = null): ActivityController<Main> {
        providers()
        // State lives as long as the JVM: start each launch from empty storage and the given account
        App.shared.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().clear().putString("url", account).commit()
        State.storage.edit().clear().commit()
        State.account = account?.let { "$it.${State.server.base}" }
        val launcher = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(App.shared, Main::class.java)
        val main = Robolectric.buildActivity(Main::class.java, launcher).setup()
        idle()
        return main
    }

    /** What a device starts before the app runs. */
    fun providers() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        widgetSlot()
    }

    /**
     * Every widget broadcast also redraws widget 0 (SmartplanWidget.onReceive's default id), which a
     * device ignores; Robolectric's AppWidgetManager needs a slot for it.
     */
    fun widgetSlot() {
        org.robolectric.Shadows.shadowOf(AppWidgetManager.getInstance(App.shared)).bindAppWidgetId(0, ComponentName(App.shared, SmartplanWidget::class.java))
    }

    /** Runs what the main looper has queued, delayed work included. */
    fun idle(seconds: Long = 2) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
    }

    /** Idles the main looper until the condition holds (work on background threads may feed it). */
    fun await(condition: () -> Boolean) {
        repeat(100) {
            idle(1)
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }

    /** The page follows a link: the app's own WebViewClient decides. */
    fun follow(page: Page, url: String): Boolean =
        org.robolectric.Shadows.shadowOf(page.webview).webViewClient.shouldOverrideUrlLoading(page.webview, request(url))

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun scripts(view: WebView): MutableList<Pair<String, ValueCallback<String>?>> = Shadow.extract<ScriptedWebView>(view).evaluated

    /** The page answers the last script containing [part] with [value] (a JSON value). */
    fun answer(view: WebView, part: String, value: String) {
        scripts(view).last { it.first.contains(part) }.second!!.onReceiveValue(value)
    }

    /** A host name that does not resolve. */
    val nameNotResolved = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** A page's file input that takes images. */
    val imageInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** An https server for the app's host names (hosts file in src/test/resources). */
    fun httpsServer(): MockWebServer {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("*.main.example").build()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("test", certificate.certificate) }
        val file = File.createTempFile("trust", ".p12").apply { outputStream().use { trust.store(it, "test".toCharArray()) } }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start(443)
        return server
    }
}

/** Records every script a WebView is asked to evaluate, with its callback, and remote debugging. */
@Suppress("ACCIDENTAL_OVERRIDE") // the static below hides ShadowWebView's
@Implements(WebView::class)
class ScriptedWebView : ShadowWebView() {
    val evaluated = mutableListOf<Pair<String, ValueCallback<String>?>>()

    companion object {
        var debugging = false

        @Implementation
        @JvmStatic
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            debugging = enabled
        }
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated.add(script to callback)
        super.evaluateJavascript(script, callback)
    }
}

/** The WebView provider's part of the file chooser, which Robolectric does not have. */
@Implements(WebChromeClient.FileChooserParams::class)
class ChooserResult {
    companion object {
        @Implementation
        @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}
