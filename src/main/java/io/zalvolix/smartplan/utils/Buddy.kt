/*
 * Handles the app's network and download work. downloadIcon fetches an image synchronously and
 * stores it in the app's files directory. fetch sends an async request carrying the WebView's
 * cookies and passes parsed JSON to a callback. The two download methods hand files to the system
 * DownloadManager. The page-based download runs in a fixed order: it injects a progress indicator
 * through JavaScript, reads a filename from the page, installs a WebView download listener and
 * then loads the URL so that listener fires. A background thread then polls the DownloadManager
 * and mirrors progress into the page on the UI thread.
 */
package io.zalvolix.smartplan.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

import androidx.core.net.toUri

import io.sentry.Sentry
import io.sentry.instrumentation.file.SentryFileOutputStream
import io.zalvolix.smartplan.App
import io.zalvolix.smartplan.JS
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.screens.Page

import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class Buddy {
    var file: Int = 0

    /**
     * Uses execute(), which blocks, so it must run off the main thread. A non-successful response
     * is reported to Sentry and writes nothing; any thrown exception is captured instead of
     * propagating.
     */
    fun downloadIcon(url: String) {
        try {
            OkHttpClient().newCall(
                Request
                    .Builder()
                    .url(url)
                    .build()
            ).execute().use { res ->
                if (!res.isSuccessful) {
                    Sentry.captureMessage("[Remote Image] Fetch error: ${res.code}, ${res.message}")
                    return
                }

                // The stored file is named after hash(url), so code reading the icon back must
                // derive the name the same way.
                val fileName = hash(url)
                App.shared.filesDir.resolve(fileName).apply {
                    // FileOutputStream creates or truncates the file before the copy, and use
                    // closes both the stream and the response afterwards.
                    SentryFileOutputStream.Factory.create(FileOutputStream(this), this).use {
                        res.body?.byteStream()?.copyTo(it)
                    }
                }
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    /**
     * Enqueues the call, so the callback runs on an OkHttp worker thread rather than the UI
     * thread. The WebView cookies make the request share the page's session.
     */
    fun fetch(url: String, method: String = "GET", parse: Boolean = true, callback: (data: JSONObject?, success: Boolean) -> Unit) {
        // getCookie can return null when no cookie exists for the URL; the empty-string fallback
        // keeps a non-null header value.
        val cookies = (CookieManager.getInstance().getCookie(url) ?: "")
        val request: Request.Builder = Request
            .Builder()
            .url(url)
            .method(method, if (method != "GET" && method != "HEAD") "".toRequestBody() else null)
            .header(
                "User-Agent",
                // Chrome mobile user agent
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/105.0.5195.136 Mobile Safari/537.36"
            )
            .header(
                "X-Requested-With", 
                "XMLHttpRequest"
            )
            .addHeader(
                "Cookie",
                cookies
            )
        
        OkHttpClient().newCall(request.build()).enqueue(object : Callback {
            override fun onResponse(call: Call, res: Response) {
                res.use {
                    val body: String? = res.body?.string()
                    var data: JSONObject? = null
                
                    // A body that is not a JSON object, such as HTML or an array, makes JSONObject
                    // throw. For example, a 200 response with HTML yields callback(null, true),
                    // because success follows the HTTP status, not parsing.
                    if (parse) {
                        try { 
                            data = JSONObject(body);
                        } catch (er: Exception) {
                            println("[BUDDY] JSON Exception: ${er.message}");
                        }
                    }

                    callback(data, res.isSuccessful);
                }
            }

            // On network failure the callback gets (null, false) before the error is logged.
            override fun onFailure(call: Call, e: IOException) {
                callback(null, false);

                e.printStackTrace();
                println("[BUDDY] Failure: ${e.message}");
            }
        })
    }

    /**
     * The toast appears right after enqueueing, not when the transfer finishes; DownloadManager
     * shows its own completion notification.
     */
    fun download(url: String, name: String, activity: Activity) {
        val request = DownloadManager.Request(url.toUri())
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
        request.setTitle(name);
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            name
        )

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)

        Toast.makeText(
            activity,
            localised("download_done"),
            Toast.LENGTH_LONG
        ).show()
    }

    fun download(url: String, page: Page, file: Boolean = false) {
        val _url = url.split(State.server!!.base)[1]
        var js = JS.tryCatch(JS.embedProgressIndicator(
            _url,
            file
        ))

        page.webview.evaluateJavascript(js) {
            Toast.makeText(
                page.activity,
                localised("downloading"),
                Toast.LENGTH_LONG
            ).show()

            // Progress starts at 10 so the indicator is visibly non-empty before any bytes arrive.
            var progress = 10L
            js = JS.updateProgress(_url, progress)
            page.webview.evaluateJavascript(js, null)

            js = JS.parseAttachmentMeta("filename", _url)
            page.webview.evaluateJavascript(js) { meta ->
                val suffix = meta?.replace("\"", "")
                // Replaces any earlier listener on this WebView; it fires once page.load(url)
                // below turns into a download.
                page.webview.setDownloadListener {
                    url, userAgent, contentDisposition, mimeType, _ ->
                    val fileName: String = when {
                        // The page-provided name wins; otherwise the name is guessed from URL,
                        // Content-Disposition and MIME type, with a Unix-seconds timestamp as the
                        // last resort.
                        suffix != null && suffix != "null" -> suffix 
                        else -> URLUtil.guessFileName(url, contentDisposition, mimeType)
                            ?: "${(System.currentTimeMillis() / 1000L)}"
                    }

                    val request = DownloadManager.Request(url.toUri())
                    request.setMimeType(mimeType)
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
                    request.addRequestHeader("User-Agent", userAgent)
                    request.setDescription(localised("downloading"))
                    request.setTitle(fileName)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                    )

                    // The cast throws if the page has no activity at this point.
                    val manager = page.activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val id = manager.enqueue(request)

                    // Polls the download manager and mirrors the progress in the page
                    Thread { 
                        var lock = true

                        while (lock) {
                            val query = DownloadManager.Query().setFilterById(id)
                            val cursor = manager.query(query)
                            var done = false

                            // A download that failed or was removed from the list ends the
                            // polling, and its indicator is removed.
                            if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS).coerceAtLeast(0)) == DownloadManager.STATUS_FAILED) {
                                cursor.close()
                                page.activity?.runOnUiThread { page.webview.evaluateJavascript(JS.removeProgress(_url), null) }
                                break
                            }

                            val size = cursor.getLong(
                                cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES).coerceAtLeast(1)
                            )
                            val progressed = cursor.getLong(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR).coerceAtLeast(0)
                            )

                            // For example, 512 of 2048 bytes gives 25; an unknown total reported
                            // as -1 gives a negative value, clamped to 0 and then raised to 10.
                            progress = ((progressed.toDouble()/size) * 100).toLong().coerceIn(0, 100)
                            if (progress < 10) progress = 10
                            println(progress)

                            val statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            if (statusCol > -1 && cursor.getInt(statusCol) == DownloadManager.STATUS_SUCCESSFUL) {
                                done = true
                            }
                            
                            // WebView calls must run on the UI thread.
                            page.activity?.runOnUiThread {
                                js = JS.updateProgress(_url, if (done) 100 else progress)
                                page.webview.evaluateJavascript(js, null)

                                if (done) {
                                    // Removal is deferred through after(1) so the page first shows
                                    // the 100% state.
                                    after(1) {
                                        js = JS.removeProgress(_url)
                                        page.webview.evaluateJavascript(js, null)
                                    }
                                }
                            }

                            // The cursor is closed after each poll, and polling repeats every 50
                            // ms until the download is done, also when the page has left its
                            // activity.
                            cursor.close()
                            if (done) lock = false
                            Thread.sleep(50);
                        }
                    }.start()
                }

                // Loading the URL is what triggers the download listener installed above.
                page.load(url)
            }
        }
    }
}
