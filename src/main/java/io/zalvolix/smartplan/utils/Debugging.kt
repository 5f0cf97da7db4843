/*
 * Debug helpers. runtimeNotification feeds a fabricated push message carrying url and
 * mark_as_read_url data into Radio's message handler, and widget asks Router to refresh the
 * widget; both do nothing outside debug builds. notifications, clearCache and logout have empty
 * bodies.
 */
package io.zalvolix.smartplan.utils

import com.google.firebase.messaging.RemoteMessage

import io.zalvolix.smartplan.BuildConfig
import io.zalvolix.smartplan.Radio
import io.zalvolix.smartplan.Router
import io.zalvolix.smartplan.screens.Main

object Debugging {
    fun notifications(main: Main) {}

    fun runtimeNotification() {
        // Simulates an incoming push message in debug builds
        if (BuildConfig.DEBUG) {
            // Called directly rather than through Firebase, so it runs on the caller's thread.
            Radio.shared.onMessageReceived(RemoteMessage
                .Builder("your-sender-id@gcm.googleapis.com")
                .addData(
                    "url",
                    "http://test1.app.example/messages/thread/1/#push"
                ).addData(
                    "mark_as_read_url",
                    "http://test1.app.example/"
                )
                .build()
            )
        }
    }

    fun clearCache() {}

    fun widget() {
        if (BuildConfig.DEBUG) Router.refreshWidget(false)
    }

    fun logout() {}
}
