/*
 * A WebViewClient that hands link navigation to Router for the attached Page and pushes the stored
 * admin-panel visibility into each page as it starts loading. After a started load finishes, it
 * asks Router to inspect the DOM and stops the pull-to-refresh spinner. page must be set before
 * any callback runs.
 */
package io.zalvolix.smartplan

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import io.zalvolix.smartplan.screens.Page

import java.lang.ref.WeakReference

class WC: WebViewClient() {
    lateinit var page: WeakReference<Page>

    var started = false

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Router's result decides whether the WebView skips loading the URL itself.
        return Router.navigate(request, this.page.get())
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        started = true
        val adminState = State.storage.getBoolean("adminPanelHidden", false)
        view!!.evaluateJavascript(JS.adminPanelState(adminState), null)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // started pairs each finish with a start, so a finish with no start since the last handled
        // one is ignored.
        if(started == false) return
        started = false

        Router.inspectDOM(this.page.get()!!)

        this.page.get()?.swipelayout?.isRefreshing = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
    }
}
