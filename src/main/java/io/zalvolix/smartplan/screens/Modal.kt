/*
 * Shows a secondary screen that wraps one Page fragment, which it sets up from the intent extras
 * "url", "pushed" and "imageName". On each resume it registers the page's WebView for a context
 * menu, and a long press on an image offers to download it through Buddy. It routes permission and
 * file chooser results to the same one-shot callbacks in State and Sonar that Main uses.
 */
package io.zalvolix.smartplan.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ContextMenu
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView

import io.zalvolix.smartplan.R
import io.zalvolix.smartplan.Sonar
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.utils.Buddy
import io.zalvolix.smartplan.utils.localised

class Modal : AppCompatActivity() {
    /**
     * This is true only when the intent flags equal FLAG_ACTIVITY_CLEAR_TOP with no other bit set.
     */
    var clearsTop = false
    /**
     * This is used as the file name for image downloads; when it is null, a name is made from the
     * time in milliseconds.
     */
    private var imageName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.secondary)
        val actionBar = supportActionBar
        actionBar?.elevation = 0.0f

        imageName = intent?.extras?.getString("imageName")

        val frag = findViewById<FragmentContainerView>(R.id.frag)
        // The "url" extra is required: without it, the !! throws during onCreate. A missing
        // "pushed" extra counts as false.
        frag.getFragment<Page>()?.url = intent?.extras?.getString("url")!!
        frag.getFragment<Page>()?.pushed = intent?.extras?.getBoolean("pushed") ?: false
        clearsTop = intent?.flags == Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    override fun onResume() {
        super.onResume()
        // The fragment's WebView is looked up again on every resume and registered for the context
        // menu.
        registerForContextMenu(findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>().webview)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Camera results are true only if every entry is granted, and here the callback must
        // already be set.
        if (requestCode == 222) {
            val result = grantResults.fold(true) { result, current -> result && current == PackageManager.PERMISSION_GRANTED }
            State.permissionCallback!!.onReceiveValue(result)
        }

        // This uses the same location mapping as Main: null for fine, 6 for coarse only, 1 for
        // none.
        if (requestCode == 1) {
            val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val result = if (fine) null else if (coarse) 6 else 1
            Sonar.permissionCallback?.invoke(result)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (State.filePathCallback == null) return

        // Request 333 answers with null and 444 with the parsed URIs, and each clears the callback
        // after one delivery.
        if (requestCode == 333) {
            State.filePathCallback!!.onReceiveValue(null)
            State.filePathCallback = null
        }

        if (requestCode == 444) {
            val raw = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            State.filePathCallback!!.onReceiveValue(raw)
            State.filePathCallback = null
        }
    }

    override fun onCreateContextMenu(contextMenu: ContextMenu, view: View?, contextMenuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo)
        // The hit test describes the element under the touch that opened the menu.
        val result = findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>().webview.hitTestResult

        // The download entry is added only for images, linked or not; for these, extra holds the
        // image URL.
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            contextMenu.setHeaderTitle(localised("download_image"))
            contextMenu.add(0, 1, 0, localised("yes")).setOnMenuItemClickListener {
                val url = result.extra!!
                // An image with no given name is saved as the current time in milliseconds plus
                // ".jpg".
                val name = imageName ?: "${System.currentTimeMillis()}.jpg"
                val buddy = Buddy()
                buddy.download(url, name, this)
                // Returning false leaves the click unconsumed, so the usual menu item handling can
                // still run.
                return@setOnMenuItemClickListener false
            }
        }
    }
}
