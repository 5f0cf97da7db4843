/*
 * Hosts the main screen: it sets up crash reporting and the notification channel, makes itself the
 * single current Main in State, and sends the opening events to Radio. At launch, Radio first gets
 * a "tabs and page not ready" event. It then gets one more: a tap event for a deep link, or a
 * notification event built from the intent extras, never both. Permission and activity results are
 * passed back to the one-shot callbacks kept in Sonar and State, and each file callback is cleared
 * once it is used.
 */
package io.zalvolix.smartplan.screens

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.zalvolix.smartplan.App
import io.zalvolix.smartplan.R
import io.zalvolix.smartplan.Radio
import io.zalvolix.smartplan.Router
import io.zalvolix.smartplan.Sonar
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.utils.Debugging
import io.zalvolix.smartplan.utils.after
import io.zalvolix.smartplan.utils.toStringMap

import java.lang.ref.WeakReference

class Main : AppCompatActivity() {
    private lateinit var config: AppBarConfiguration
    private lateinit var nav: NavController
    /**
     * Stays true until the first onResume ends, so the router fetch and the employees reload run
     * only once, and foreground rota reloads start only after that.
     */
    private var appstart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        // The DSN comes from State.server, so it is null when no server is known yet.
        SentryAndroid.init(this) { options ->
            options.dsn = State.server?.sentry
            options.isAttachStacktrace = true
        }
        Sentry.configureScope { scope ->
            scope.setTag("url", State.account ?: "")
        }
        // Notification channels exist only from API 26 on; the channel uses the app name as both
        // its name and its description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = App.shared.getString(R.string.app_name)
            val description = App.shared.getString(R.string.app_name)
            val id = App.shared.getString(R.string.default_notification_channel_id)
            val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
            channel.description = description
            val service = (App.shared.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            service.createNotificationChannel(channel)
        }

        // Starts with the tabs and the page not ready. Later events pass null for fields they leave
        // unchanged.
        Radio.shared.event(tabs = false, page = false, tap = null, noti = null)

        // On a fresh start, any earlier Main is finished so that one Main stays current, but not
        // when Android recreates this one from saved state. A weak reference keeps State from
        // holding a destroyed activity.
        if (savedInstanceState == null) State.main?.get()?.finish()
        State.main = WeakReference(this)

        Debugging.clearCache()

        Tabs.setup(this)

        // Radio starts only when an account exists, and it is deferred through after(1) so setup
        // in this method finishes first.
        if(State.account != null) {
            after(1) {
                Radio.shared.start(this)
            }
        }

        if (intent?.action == Intent.ACTION_VIEW) {
            val data = intent?.data
            if (data?.path != null) {
                val url = intent.data!!.toString().replace("smartplan://", "http://")
                Radio.shared.event(tabs = null, page = null, tap = url, noti = null)
                return
            }
        }

        // Any remaining extras are treated as a notification payload: they are flattened to a
        // string map, parsed by Radio and sent as a noti event.
        intent.extras?.let {
            val userInfo = Radio.parse(it.toStringMap())
            Radio.shared.event(tabs = null, page = null, tap = null, noti = Radio.Noti(true, userInfo))
        }
    }

    override fun onResume() {
        super.onResume()
        if (appstart) Router.fetch()
        if (appstart) {
            appstart = false
            // The employees tab reloads only if its view v already exists.
            Tabs.employees.let {
                if(it.v != null) it.reload(true) }
        }
    }

    /**
     * Rotas reload only after the first resume has passed and only while signed in, deferred
     * through after(1).
     */
    fun onEnteredForeground() {
        after(1) {
            if (!appstart && State.account != null) Tabs.rotas.reload(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Main hosts no navigation graph unless nav has been set up
        return ::nav.isInitialized && nav.navigateUp(config) || super.onSupportNavigateUp()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Location results are read from the current permission state, not from grantResults: null
        // when fine is granted, 6 when only coarse is, 1 when neither is.
        if (requestCode == 1) {
            val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val result = if (fine) null else if (coarse) 6 else 1
            Sonar.permissionCallback?.invoke(result)
        }

        // 3 is the notification permission, 222 the camera's
        if (requestCode == 3 || requestCode == 222) {
            // The fold is true only if every entry is granted, and an empty grantResults array
            // gives true.
            val result = grantResults.fold(true) { result, current -> result && current == PackageManager.PERMISSION_GRANTED }
            State.permissionCallback?.onReceiveValue(result)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Without a pending file chooser callback, no result is delivered.
        if (State.filePathCallback == null) return

        // Request 333 always answers the chooser with null. Request 444 turns the result code and
        // intent into URIs. In both cases the callback is cleared, so it is answered only once.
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
}
