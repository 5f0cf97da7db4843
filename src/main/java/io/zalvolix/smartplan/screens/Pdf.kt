/*
 * Displays a PDF downloaded from the URL passed in the "url" intent extra. The connection is
 * opened on an IO coroutine, then the response stream is handed to the PDFView on the main thread,
 * and the progress bar is hidden once loading finishes. Any menu item closes the screen with a
 * slide-down transition.
 */
package io.zalvolix.smartplan.screens

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.ui.AppBarConfiguration
import com.github.barteksc.pdfviewer.PDFView
import io.zalvolix.smartplan.R
import io.zalvolix.smartplan.databinding.PdfBinding
import io.zalvolix.smartplan.utils.after
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pdf: AppCompatActivity() {
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: PdfBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf)
        val url = intent?.extras?.getString("url")
        val displayPDF = findViewById<PDFView>(R.id.pdfView)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Send the WebView's cookies for this URL along with the download request
                val input = (URL(url).openConnection() as HttpURLConnection).apply {
                    setRequestProperty("cookie", CookieManager.getInstance().getCookie(url))
                }.inputStream
                // The view is updated only on the main thread, so the stream opened on IO is
                // passed across here.
                withContext(Dispatchers.Main) {
                    displayPDF.fromStream(input).onLoad {
                        // The progress bar is hidden only once the document reports it has loaded,
                        // a second later.
                        after(1.0) {
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                    }.load()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.buttons, menu)
        // Returning true makes the inflated buttons menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item closes the screen, whatever its id.
        finish()
        // The incoming screen gets no_anim while this one leaves with slide_down.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_down)
        return true
    }
}
