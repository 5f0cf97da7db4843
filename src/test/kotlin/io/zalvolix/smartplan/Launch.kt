package io.zalvolix.smartplan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.fragment.app.FragmentContainerView
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): opens Main the way the launcher does and prints what the screen
 * shows. Not part of `mvn test`; run it with `mvn test -Dtest=Launch [-Daccount=acme]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val main = Host.launch(System.getProperty("account")?.takeIf { it.isNotEmpty() }).get()
        println("== Smartplan started (account: ${State.account ?: "none"})")
        println("action bar title: ${main.supportActionBar?.title}")
        val menu = Tabs.tabbar.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val page = Tabs.list[i]
            val loaded = if (page.isAdded && page.v != null) shadowOf(page.webview).lastLoadedUrl else null
            println("tab ${i + 1}: ${item.title}${if (item.itemId == Tabs.tabbar.selectedItemId) " (selected)" else ""}  webview: ${loaded ?: "(nothing loaded)"}")
        }
        screenshot(main, "main")
        val next = shadowOf(App.shared).nextStartedActivity
        if (next != null) {
            println("presented on top: ${next.component?.shortClassName ?: next.action} url=${next.getStringExtra("url")}")
            if (next.component?.className == Modal::class.java.name) {
                val modal = Robolectric.buildActivity(Modal::class.java, next).setup().get()
                Host.idle()
                val page = modal.findViewById<FragmentContainerView>(R.id.frag).getFragment<Page>()
                println("presented webview: ${shadowOf(page.webview).lastLoadedUrl}")
                screenshot(modal, "presented")
            }
        }
    }

    private fun screenshot(activity: android.app.Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }
}
