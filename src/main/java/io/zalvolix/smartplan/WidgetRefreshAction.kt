/*
 * Callable that sends the held intent as a broadcast through the application context when invoked.
 */
package io.zalvolix.smartplan

import android.content.Intent

internal class WidgetRefreshAction(private val intent: Intent) : () -> Unit {

    override fun invoke() {
        App.shared.sendBroadcast(intent)
    }
}
