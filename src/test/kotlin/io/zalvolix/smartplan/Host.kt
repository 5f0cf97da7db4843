package io.zalvolix.smartplan

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.google.firebase.provider.FirebaseInitProvider
import io.zalvolix.smartplan.screens.Main
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the device's part in starting the app: the content providers a device starts before the
 * app runs, an optional stored account, and Main opened by the launcher.
 */
object Host {
    fun launch(account: String? = null): ActivityController<Main> {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        if (account != null) {
            App.shared.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("url", account).commit()
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(App.shared, Main::class.java)
        val main = Robolectric.buildActivity(Main::class.java, intent).setup()
        idle()
        return main
    }

    /** Runs what the main looper has queued, delayed work included. */
    fun idle(seconds: Long = 2) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
    }
}
