package io.zalvolix.smartplan

import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundTest {
    @Test
    fun returningToTheForegroundReloadsRotas() {
        val main = Host.launch("acme")
        main.pause().stop()
        Host.idle()
        Tabs.rotas.webview.loadUrl("about:blank")
        main.restart().start().resume()
        Host.idle()
        assertEquals("https://acme.main.example/", shadowOf(Tabs.rotas.webview).lastLoadedUrl)
    }
}
