/*
 * Checks that coming back to the main screen from a pushed modal page refreshes the Me tab in a
 * way that depends on which page was pushed. Each pass of the loop pauses the main screen and
 * opens a pushed Modal for one path. It then tears the Modal down, resumes the main screen and
 * waits for idle work before checking the Me tab.
 */
package io.zalvolix.smartplan

import android.content.Intent
import io.zalvolix.smartplan.screens.Modal
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReloadTest {
    @Test
    fun returningFromAPushedPageReloadsWhatItChanged() {
        val main = Host.launch("acme")
        for ((pushed, reloaded) in listOf("shift/12/" to "if (window.domLoad) window.domLoad()", "account/profile/edit" to null)) {
            main.pause()
            val intent = Intent(App.shared, Modal::class.java).putExtra("url", "https://acme.main.example/$pushed").putExtra("pushed", true)
            val modal = Robolectric.buildActivity(Modal::class.java, intent).setup()
            assertEquals("https://acme.main.example/$pushed", Router.history)
            modal.pause().stop().destroy()
            // Clearing the recorded scripts and blanking the webview first means the script or
            // reload checked below can only come from the resume.
            Host.scripts(Tabs.me.webview).clear()
            Tabs.me.webview.loadUrl("about:blank")
            main.resume()
            Host.idle()
            // A null expected script marks a pushed page whose return must load the Me URL again
            // instead of running the domLoad hook.
            if (reloaded != null) assertTrue(Host.scripts(Tabs.me.webview).any { it.first == reloaded })
            // a forced reload loads the page again
            else assertEquals("https://acme.main.example/me/", shadowOf(Tabs.me.webview).lastLoadedUrl)
        }
    }
}
