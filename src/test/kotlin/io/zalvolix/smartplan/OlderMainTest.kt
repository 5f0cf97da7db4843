/*
 * Drives MainActivity under Robolectric through open, which stores a subdomain (or null) before
 * setup, so on launch the activity chooses between its tab pager, the login screen and the error
 * screen. Tests feed page-finished callbacks and JavaScript replies into the tab WebViews. They
 * then read the bottom bar, the toolbar titles, the TabLayout and the activities started through
 * the application shadow. Other tests post a push message through the Postal service and check
 * that a url extra selects its tab and presents message threads.
 */
package io.zalvolix.smartplan

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OlderMainTest {
    /**
     * The subdomain is written to storage before buildActivity because it must be there when setup
     * runs. Host.idle after setup lets posted work finish before the test inspects anything.
     */
    private fun open(subdomain: String?, intent: Intent = Intent(App.shared, MainActivity::class.java)): ActivityController<MainActivity> {
        Host.providers()
        AppDelegate.appDelegate.storage.url = subdomain
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { Host.idle() }
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call yields the
     * next started intent, or null once none is left.
     */
    private fun started() = shadowOf(App.shared).nextStartedActivity

    @Test
    fun fivePagesUnderTheBottomBarWithTheirLabelsFromThePage() {
        val main = open("acme").get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(5, pager.adapter!!.count)
        // On launch the Me page loads the /me/ URL built from the stored subdomain.
        assertEquals("https://acme.planner.example/me/", shadowOf(main.mePage.webView).lastLoadedUrl)
        for ((item, title) in listOf(R.id.action_schedule to "Schedules", R.id.action_events to "Events", R.id.action_messaging to "Messaging",
                R.id.action_employees to "Employees", R.id.action_me to "Me")) {
            main.findViewById<View>(item).performClick()
            assertEquals(title, main.supportActionBar!!.title)
            // Every tab click must keep the pager's current item and the activity's selectedIndex
            // equal.
            assertEquals(pager.currentItem, main.selectedIndex)
        }
        // Events reloads on each visit
        main.eventsPage.webView.loadUrl("about:blank")
        main.findViewById<View>(R.id.action_events).performClick()
        assertEquals("https://acme.planner.example/events/", shadowOf(main.eventsPage.webView).lastLoadedUrl)

        val me = main.mePage.webView
        shadowOf(me).webViewClient.onPageFinished(me, "https://acme.planner.example/me/")
        // The reply is a JSON string literal. Its comma-separated parts, including the one after
        // the newline, become the five menu titles in order, with surrounding whitespace trimmed.
        Host.answer(me, "x.children[0].innerText", "\"Mig,\\nVagter, Aktivitet,Beskeder,Ansatte\"")
        assertEquals(listOf("Mig", "Vagter", "Aktivitet", "Beskeder", "Ansatte"), (0 until 5).map { main.bottomNavigationView.menu.getItem(it).title.toString() })
        // Badge counts map by position. The third value, 2, lands on Events, and the fifth, 3,
        // makes the Employees badge visible.
        Host.answer(me, "getAttribute('badge')", "\"1,0,2,0,3\"")
        assertEquals(2, main.bottomNavigationView.getBadge(R.id.action_events)!!.number)
        assertTrue(main.bottomNavigationView.getBadge(R.id.action_employees)!!.isVisible)
    }

    @Test
    fun meSegmentsAgainWhenItsViewIsMadeAgain() {
        val main = open("acme").get()
        // A lambda, so each call looks up the TabLayout in whatever view the fragment has at that
        // moment, not the first one.
        val tabs = { main.mePage.view!!.findViewById<TabLayout>(R.id.tabLayout) }
        // Simulates a finished Me load, then answers the segmented-controller script with a
        // two-item JSON array quoted as a string.
        val finish = {
            val me = main.mePage.webView
            shadowOf(me).webViewClient.onPageFinished(me, "https://acme.planner.example/me/")
            Host.answer(me, "segmented-controller", JSONObject.quote("""[{"title":"Ann's shifts","selected":true},{"title":"Absence","selected":false}]"""))
        }
        finish()
        assertEquals("Ann's shifts", tabs().getTabAt(0)!!.text)
        // the fragment lets go of its view and makes a new one
        main.supportFragmentManager.beginTransaction().detach(main.mePage).commitNow()
        // After re-attach the fragment has a new view. The next finish must still build both
        // segments in it, so the count is 2, not 0.
        main.supportFragmentManager.beginTransaction().attach(main.mePage).commitNow()
        finish()
        assertEquals(2, tabs().tabCount)
    }

    @Test
    fun pushMessagePostsItsNotification() {
        open("acme")
        val message = RemoteMessage.Builder("smartplan").addData("alert", "Shift moved").addData("url", "https://acme.planner.example/shift/3/").build()
        // The service is built with setupService and handed the message directly. The assertion
        // expects exactly one posted notification, whose EXTRA_TEXT is the alert.
        Robolectric.setupService(io.zalvolix.smartplan.Util.Postal::class.java).onMessageReceived(message)
        val posted = shadowOf(App.shared.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Shift moved"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test
    fun loginWithoutSubdomainOrWithAnActivationLink() {
        // With no subdomain stored, MainActivity starts LoginActivity and finishes itself.
        val main = open(null)
        assertEquals(LoginActivity::class.java.name, started().component?.className)
        assertTrue(main.get().isFinishing)

        val activation = Intent(App.shared, MainActivity::class.java).setData(Uri.parse("https://acme.planner.example/account/activate/x/"))
        open("acme", activation)
        // The login screen is built from the intent that MainActivity started, so the activation
        // link can only reach the login WebView through that intent.
        val login = Robolectric.buildActivity(LoginActivity::class.java, started()).setup().get()
        val view = login.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        assertEquals("https://acme.planner.example/account/activate/x/", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun noNetworkShowsTheErrorScreen() {
        // Removing the active network before launch makes MainActivity start ErrorActivity and
        // finish.
        shadowOf(App.shared.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val main = open("acme")
        val error = Robolectric.buildActivity(ErrorActivity::class.java, started()).setup().get()
        assertEquals("No network connection", (error.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun urlExtraSelectsItsTabAndPresentsThreads() {
        // A worklog URL selects the Events tab.
        open("acme", Intent(App.shared, MainActivity::class.java).putExtra("url", "https://acme.planner.example/worklog/3/"))
        assertEquals(R.id.action_events, AppDelegate.appDelegate.mainActivity.bottomNavigationView.selectedItemId)
        // Clears the first launch's intents so that started() below returns the one from the
        // thread launch.
        shadowOf(App.shared).clearNextStartedActivities()
        open("acme", Intent(App.shared, MainActivity::class.java).putExtra("url", "https://acme.planner.example/messages/thread/5/"))
        assertEquals(R.id.action_messaging, AppDelegate.appDelegate.mainActivity.bottomNavigationView.selectedItemId)
        val presented = started()
        assertEquals(PresentActivity::class.java.name, presented.component?.className)
        val present = Robolectric.buildActivity(PresentActivity::class.java, presented).setup().get()
        Host.idle()
        val page = present.fragment.webView
        assertEquals("https://acme.planner.example/messages/thread/5/", shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.onPageFinished(page, "https://acme.planner.example/messages/thread/5/")
        // The trailing newline in the reply is dropped from the toolbar title.
        Host.answer(page, "native-title", "\"Anna\\n\"")
        assertEquals("Anna", present.toolbar.title)
    }
}
