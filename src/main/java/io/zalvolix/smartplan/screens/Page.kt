/*
 * Hosts one route of the app in a WebView inside a Fragment. It sets up the view once, then loads
 * the page with State.host and State.header, but only once an account exists or the route is
 * login-related. Page script calls native code through the "Android" interface. Native toolbar
 * buttons and tab segments from arrangeButtons and setSegment are sent back to the page with
 * evaluateJavascript when tapped. The view must be created before onViewCreated installs the
 * interface and loads, and onCreateOptionsMenu must assign menu before arrangeButtons runs.
 * display chooses between presenting, pushing or loading in place.
 */
package io.zalvolix.smartplan.screens

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.sentry.Sentry
import io.sentry.instrumentation.file.SentryFileInputStream
import io.zalvolix.smartplan.App
import io.zalvolix.smartplan.Badger
import io.zalvolix.smartplan.JS
import io.zalvolix.smartplan.R
import io.zalvolix.smartplan.Radio
import io.zalvolix.smartplan.Route
import io.zalvolix.smartplan.Router
import io.zalvolix.smartplan.Sonar
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.UI
import io.zalvolix.smartplan.WC
import io.zalvolix.smartplan.WCC
import io.zalvolix.smartplan.utils.after
import io.zalvolix.smartplan.utils.clean
import io.zalvolix.smartplan.utils.eq
import io.zalvolix.smartplan.utils.hash
import io.zalvolix.smartplan.utils.neq

import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.atan2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Page : Fragment() {
    /**
     * Replaced by the "url" argument in onCreateView and onViewCreated, and by display before it
     * loads.
     */
    var url: String = "xx"
    /**
     * Cached root view: onCreateView returns it when set, so the web view, clients and listeners
     * are built once per fragment instance.
     */
    var v: View? = null
    var firstLoad: Boolean = true
    /**
     * Toolbar button descriptions that arrangeButtons filters by segment; while null, no page
     * buttons are added.
     */
    var buttons: List<UI.Button>? = null
    var segments: List<UI.Segment>? = null
    /**
     * Read to decide whether to show the back arrow, which close animation to use, and whether the
     * close-native button appears.
     */
    var pushed: Boolean = false
    /**
     * Makes onResume request location at most once per instance on the Shift and Worklog routes.
     */
    var locationRequested: Boolean = false

    /**
     * Assigned only in onCreateOptionsMenu; calling arrangeButtons before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var menu: Menu
    lateinit var webview: WebView
    lateinit var switcher: TabLayout
    /**
     * Nullable so that load can return early while no view exists yet.
     */
    var swipelayout: SwipeRefreshLayout? = null

    companion object {
        /**
         * The bundle holds only the "url" string, which both view callbacks read back.
         */
        fun newInstance(
            url: String,
        ): Page {
            val fragment = Page()
            val args = Bundle(2)
            args.putString("url",url)


            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Reusing the cached view skips the url read below, so onViewCreated reads the argument
        // again.
        if (v != null) return v

        // The url argument is read here as well, since the plans check below runs before
        // onViewCreated.
        arguments?.getString("url")?.let { url = it }
        v = inflater.inflate(R.layout.page, container, false)
        setHasOptionsMenu(true)

        switcher = v!!.findViewById(R.id.tabLayout)
        switcher.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Only a new selection changes segment; unselect and reselect events are ignored.
            override fun onTabSelected(tab: TabLayout.Tab) {  switchToSegment()                     }
            override fun onTabUnselected(tab: TabLayout.Tab) {                         }
            override fun onTabReselected(tab: TabLayout.Tab) {                         }
        })
        // Stays hidden until setSegment supplies tabs.
        switcher.visibility = View.GONE

        var wc = WC()
        // Held weakly so the web view client does not keep the fragment alive.
        wc.page = WeakReference(this)
        // Remote debugging only in debuggable builds
        if (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) WebView.setWebContentsDebuggingEnabled(true)

        webview = v!!.findViewById(R.id.webview)
        webview.getSettings().setJavaScriptEnabled(true) // enable javascript
        webview.getSettings().setDomStorageEnabled(true)
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setWebViewClient(wc)

        var wcc = WCC()
        wcc.activity = WeakReference(activity)
        webview.setWebChromeClient(wcc)

        swipelayout = v!!.findViewById(R.id.swipelayout)
        swipelayout?.setColorSchemeColors(Color.rgb(80,176,144))
        // A manual pull clears firstLoad and loads the current url again.
        swipelayout?.setOnRefreshListener {
            firstLoad = false
            load()
        }

        // On Plans, the first move of each gesture decides whether pull-to-refresh stays on. For
        // dx=100, dy=30 the angle is atan2(30,100)≈16.7°, which is below 60, so refresh is
        // disabled and horizontal scrolling is left to the page. For dx=10, dy=50 the angle is
        // ≈78.7° and refresh stays on.
        if (url.eq(Route.Plans)) {
            var y1 = 0f
            var x1 = 0f
            var movingFired = false

            webview.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        y1 = event.y
                        x1 = event.x
                    }
                    MotionEvent.ACTION_MOVE -> {
                        var dx = event.x - x1
                        var dy = event.y - y1

                        val radians = atan2(abs(dy.toDouble()), abs(dx.toDouble()))
                        val angle = Math.toDegrees(radians).toFloat()

                        // Later move events of the same gesture are not checked until UP or CANCEL
                        // resets the flag and turns refresh back on.
                        if (movingFired) return@setOnTouchListener false
                        movingFired = true

                        if (angle < 60) swipelayout?.setEnabled(false)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        movingFired = false
                        swipelayout?.setEnabled(true)
                    }
                }
                false // returns false so the web view still gets the touch events
            }
        }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.getString("url")?.let { url = it }

        // Make the action bar green on the login screen
        val color: ColorDrawable = ColorDrawable(resources.getColor(R.color.login))
        // The host activity must be an AppCompatActivity, or this cast throws.
        var actionbar = (activity as AppCompatActivity).getSupportActionBar()
        actionbar?.setBackgroundDrawable(color)

        // display a back button on pushed pages
        if (pushed) actionbar?.setDisplayHomeAsUpEnabled(true)


        // Login-related routes get the login color on the action bar, status bar and web view
        // background. The action bar is hidden on these routes except Reset and ResetConfirm. All
        // other routes get the accent color.
        if (url.eq(Route.Login) || url.eq(Route.Reset) || url.eq(Route.ResetConfirm) || url.eq(Route.Activate) || url.eq(Route.ActivateEmail)) {
            if (url.neq(Route.Reset) && url.neq(Route.ResetConfirm)) actionbar?.hide()
            val color: ColorDrawable = ColorDrawable(resources.getColor(R.color.login))
            actionbar?.setBackgroundDrawable(color)
            val window = activity?.window
            window?.setStatusBarColor(resources.getColor(R.color.login))

            webview.setBackgroundColor(resources.getColor(R.color.login))

        } else {
            val color: ColorDrawable = ColorDrawable(resources.getColor(R.color.accent))
            actionbar?.setBackgroundDrawable(color)
        }

        // Account also hides the action bar, whatever color it was given above.
        if (url.eq(Route.Account)) actionbar?.hide()

        // Page script reaches these methods as window.Android. The WebView calls them off the main
        // thread, and most of them wrap their work in Tabs.thread or after.
        webview.addJavascriptInterface(object : Any() {
            // passthrough to javascript


            @JavascriptInterface fun messageSent() {
            }

            @JavascriptInterface fun languageChange() {
                // After a delay, every tab and the widget are reloaded so that they show the new
                // language.
                after(1.5) {
                    Tabs.reload()
                    Router.refreshWidget(false)
                }
            }
            @JavascriptInterface fun openSettings(target: String?) {
                Tabs.thread {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", activity?.getPackageName(), null)
                    intent.data = uri
                    activity?.startActivity(intent)
                }
            }

            @JavascriptInterface fun locate(thorough: Boolean) {
                // The location result returns to the page through listenForLocation.
                listenForLocation()
            }

            @JavascriptInterface fun clockIn(json: String) {
                // Reloads the me and activity tabs and refreshes the widget. clockOut below does
                // the same without the widget refresh.
                Tabs.thread {

                    println("ME 1 (After clocking in/out)")
                    Tabs.me.reload()
                    Tabs.activity.reload(true)
                    Router.refreshWidget(false)
                }
            }

            @JavascriptInterface fun clockOut(url: String) {
                Tabs.thread {
                    println("ME 1 (After clocking in/out)")
                    Tabs.me.reload()
                    Tabs.activity.reload(true)
                }
            }

            @JavascriptInterface fun activityFeedReloaded() {
                Badger.removeActivityBadge()
            }

            @JavascriptInterface fun toggleAdminPanel() {
                Tabs.thread {
                    // Flips the stored flag, where a missing value counts as false, and commits it
                    // synchronously. It then reports an employeesMenu tap to the page and
                    // refreshes badges.
                    val hidden = !State.storage.getBoolean("adminPanelHidden", false)
                    with (State.storage.edit()) {
                        putBoolean("adminPanelHidden", hidden)
                        commit()
                    }
                    webview.evaluateJavascript(JS.tapped("employeesMenu", null), null)
                    Badger.refresh()
                }
            }

            @JavascriptInterface fun toast(json: String) {
                // Gson turns JSON numbers in an untyped map into Double, hence the Double cast.
                // {"message":"Saved","duration":3} gives 3.0 > 2 and a long toast. With no
                // duration the value is 2.0 and the toast is short. With no message string,
                // nothing is shown.
                val type = object : TypeToken<Map<String, Any>>() {}.type
                var map: Map<String, Any?> = Gson().fromJson(json, type)

                val message = (map["message"] as? String) ?: return
                val duration = (map["duration"] as? Double) ?: 2.0
                Toast.makeText(activity, message, if (duration > 2) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
        }, "Android")

        if (url.eq(Route.Login)) Radio.shared.event(null, true, null, null)

        load()
    }

    override fun onResume() {
        super.onResume()

        // Marks this page as the current one, held weakly.
        Tabs.page = WeakReference(this)

        // After a short delay, Router decides whether this page needs reloading.
        after(0.2) {
            // check if reload is needed
            Router.decideReload(this)
        }

        // Only on API 29 and below, Shift and Worklog start location listening by themselves,
        // unless Sonar is already asking for permission.
        if (Build.VERSION.SDK_INT <= 29){
            if ((url.eq(Route.Shift) || url.eq(Route.Worklog)) && !locationRequested && !Sonar.requestingPermission) {
                locationRequested = true
                listenForLocation()

            }
        }

        if (this == Tabs.me) Router.presentLogin(null)
    }

    /**
     * Builds the absolute address. The given url, or else this.url, loses one leading slash, so
     * "/plans" becomes "plans" and is appended to State.host. A rel that already contains the
     * server base is used as is. State.server must be non-null, or the !! throws.
     */
    fun load(url: String? = null) {
        toggleScrollingOnMePage(true)
        if (swipelayout == null) return

        var rel = url ?: ("" + this.url)
        rel = rel.replace(Regex("^/") , "")

        // without an account only the login related pages are loaded
        if (State.account == null && rel.neq(Route.Login) && rel.neq(Route.Reset) && rel.neq(Route.ResetConfirm) && rel.neq(Route.Activate) && rel.neq(Route.ActivateEmail)) return

        // on employees keep the web view's current url
        if (Tabs.current == Route.Employees) {
            webview.url?.let {
                rel = it
            }
        }

        val abs = if (rel.contains(State.server!!.base)) rel else "${State.host}$rel"

        // Attachments and downloads neither show the spinner nor replace Router.history.
        if (rel.neq(Route.Attachment) && rel.neq(Route.Download)) {
            swipelayout?.setRefreshing(true)
            Router.history = abs
        }

        println("UUUU: ${abs}")

        // State.header is sent as extra HTTP request headers.
        webview.loadUrl(abs, State.header)
    }

    /**
     * force triggers a full navigation through load. Otherwise the script from JS.domLoad is
     * evaluated in the page that is already loaded.
     */
    fun reload(force: Boolean = false) {
        if (force) {
            load()
        } else {
            toggleScrollingOnMePage(true)
            webview.evaluateJavascript(JS.domLoad(), null)
        }
    }

    /**
     * Clears old items and keeps the menu for arrangeButtons. Here only the close button is added,
     * for a modal that was not pushed or for the Absence route.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

        this.menu = menu

        val isModal = !pushed && activity is Modal
        if (isModal || url.eq(Route.Absence)) { // native modals
            var close = Intent()
            close.putExtra("name", "close-native")

            menu.add(0, "close-native".hashCode(), 0, null).setIntent(close).setIcon(R.drawable.close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Rebuilds the toolbar for a segment. A button is shown when its segments list contains the
     * segment or when it has no list. With segments ["day","week"], the button appears for "week"
     * but not for "month". The item id is the name's hashCode, or 0 without a name, and
     * onOptionsItemSelected reads the intent extras back.
     */
    fun arrangeButtons(segment: String?) {
        menu.clear()
        buttons?.filter { button -> button.segments?.contains(segment) ?: true }
            ?.toMutableList()
            ?.forEach { button ->
                var intent = Intent()
                intent.putExtra("name", button.name)
                intent.putExtra("animation", button.animation)
                intent.putExtra("segments", button.segments?.joinToString("|"))

                var image: BitmapDrawable? = null
                button.icon_url?.let {
                    try {
                        // Remote icons are read from a file in filesDir named by hash(icon_url). A
                        // read failure is reported to Sentry, and the drawable resource icon is
                        // used instead.
                        val filename: String = hash(it)
                        var file: File = App.shared.filesDir.resolve(filename)
                        var fs = SentryFileInputStream.Factory.create(FileInputStream(file), file)

                        image = BitmapDrawable(context?.resources, BitmapFactory.decodeStream(fs))
                        fs.close()
                    } catch (e: Exception) {
                        Sentry.captureMessage("[Remote Image] Read error: $e")
                    }
                }

                var icon: Int? = null
                button.icon?.let {
                    icon = this.getResources().getIdentifier(it, "drawable", requireContext().getPackageName());
                }

                var item = menu.add(0, (button.name?.hashCode() ?: 0), 0, button.label).setIntent(intent);

                // Show the image if specified, else default icon
                if (image != null) {
                    item.setIcon(image)
                } else if (icon != null) {
                    item.setIcon(icon!!)
                }

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The close button is added last, so it follows the page buttons.
        val isModal = !pushed && activity is Modal
        if (isModal || url.eq(Route.Absence)) { // native modals
            var close = Intent()
            close.putExtra("name", "close-native")

            menu.add(0, "close-native".hashCode(), 0, null).setIntent(close).setIcon(R.drawable.close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow shown on pushed pages closes the screen.
        if (item.itemId == android.R.id.home) {
            close()
            return true
        }

        var name = item.intent?.getStringExtra("name") ?: return false
        if (name == "close-native") { // close native views instead of js button
            close()
            return true
        }

        if (item.intent?.getStringExtra("animation") == "rotate") { // animate button rotation before showing menu
            // The view is looked up by the same hashCode used as the item id, then rotated 180°
            // over 500 ms.
            var b = activity?.findViewById<View>(name.hashCode())
            if (b != null) {
                var anim = ObjectAnimator.ofFloat(b, View.ROTATION, 0.0f, 180.0f)
                anim.setDuration(500)
                anim.interpolator = AccelerateDecelerateInterpolator()
                anim.start()
            }
        }

        // toggle scrolling on the me page
        if (name == "meMenu") toggleScrollingOnMePage(null)

        // Every other button is passed to the page as a tap on its name with "show".
        webview.evaluateJavascript(JS.tapped(name, "show"), null)
        return true
    }

    fun close() {
        activity?.finish()

        // Decide animation
        if (pushed && (activity as Modal).clearsTop == false) {
            activity?.overridePendingTransition(R.anim.slide_in_reverse, R.anim.slide_out_reverse)
        } else {
            activity?.overridePendingTransition(R.anim.no_anim, R.anim.slide_down)
        }
    }

    /**
     * Acts only on the Tabs.me page while an account exists. null flips the current enabled state,
     * and true or false sets it.
     */
    fun toggleScrollingOnMePage(on: Boolean?) {
        if (this == Tabs.me && State.account != null) {
            val swipelayout = swipelayout ?: return
            if (on != null) {
                swipelayout.setEnabled(on)
            } else {
                swipelayout.setEnabled(!swipelayout.isEnabled())
            }
        }
    }

    fun setSegment(segs: List<UI.Segment>) {
        segments = segs

        // Once the tabs are cleared, adding the first tab selects it. The listener then calls
        // switchToSegment, which is why segments is assigned before the tabs are added.
        switcher.visibility = View.VISIBLE
        switcher.removeAllTabs()
        segs.forEach { segment ->
            var tab = switcher.newTab().setText(segment.title)
            switcher.addTab(tab)
            if (segment.selected) switcher.selectTab(tab)
        }
        if (url.eq(Route.Me)) Radio.shared.event(null, true, null, null)
    }

    fun switchToSegment() {
        var segments = segments ?: return
        // Returns when the selected position is -1 or beyond the list.
        if (segments.size <= switcher.selectedTabPosition) return
        var s = segments[switcher.selectedTabPosition].name

        // The buttons are rearranged even when the segment has no name. Only the script call below
        // needs the name.
        arrangeButtons(s) // set toolbar buttons

        s ?: return
        webview.evaluateJavascript(JS.tryCatch(JS.switchToSegment(s)), null)
    }

    fun present(url: String, pdf: Boolean = false) {
       if (activity == null) return
       // pdf selects the Pdf activity, otherwise Modal. It slides up over a screen that does not
       // move.
       val intent = Intent(activity, if (pdf) Pdf::class.java else Modal::class.java)

       intent.putExtra("url", url)
       startActivity(intent)
       activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_anim)
    }

    fun push(url: String, imageName: String? = null) {
        if (activity == null) return
        val intent = Intent(activity, Modal::class.java)

        intent.putExtra("url", url)
        // The Modal receives pushed=true, which gives it the back arrow and the reverse slide on
        // close.
        intent.putExtra("pushed", true)
        intent.putExtra("imageName", imageName)

        // clear top is used for picking absence
        if (url.eq(Route.Absence)) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    fun display(url: String) {
        // "#present" is checked before "#push", and clean(url) is what opens. A url without either
        // marker loads in this page.
        if (url.contains("#present")) { present(clean(url)) }
        else if (url.contains("#push")) { push(clean(url)) }
        else {
            this.url = url
            load()
        }
    }

    fun listenForLocation() {
        // Does nothing while Sonar is asking for permission.
        if (Sonar.requestingPermission) return

        GlobalScope.launch {
            // requireActivity throws if the fragment is detached by the time the coroutine runs.
            val act: Activity = requireActivity()
                Sonar.listen(act, { location, error ->
                    CoroutineScope(Dispatchers.Main).launch() {

                    println("SONAR --" + location + error)
                   webview.evaluateJavascript(
                       JS.locationResult(
                           location,
                           error
                       ), null
                   )
                }
            })
        }
    }
}
