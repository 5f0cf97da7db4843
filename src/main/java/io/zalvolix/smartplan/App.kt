/*
 * Application entry point that publishes itself as a global instance and registers a process-wide
 * foreground observer.
 */
package io.zalvolix.smartplan

import androidx.lifecycle.ProcessLifecycleOwner
import io.sentry.android.core.performance.AppStartMetrics

class App : AppDelegate() {

    companion object {
        lateinit var shared: App
    }

    override fun onCreate() {
        // Brackets the rest of startup so Sentry's app-start metrics include base setup.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        shared = this
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleListener())
        AppStartMetrics.onApplicationPostCreate(this)
    }
}
