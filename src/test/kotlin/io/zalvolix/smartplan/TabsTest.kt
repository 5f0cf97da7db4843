/*
 * Checks the bottom tab bar. Clicking each item moves the ViewPager2 to that tab's page, sets the
 * action bar title and the selected item, and updates Tabs.current. Titles stored under the tabs
 * key are used only when at least five are given, and a shorter list falls back to the built-in
 * titles.
 */
package io.zalvolix.smartplan

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import io.zalvolix.smartplan.screens.Tabs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @Test
    fun tappingEachBarItemShowsItsPageAndTitle() {
        val main = Host.launch("acme").get()
        val pager = main.findViewById<ViewPager2>(R.id.pager)
        val items = listOf(R.id.rotas to "Rotas", R.id.activity to "Activity", R.id.messages to "Messages", R.id.employees to "Employees", R.id.me to "Me")
        for ((item, title) in items) {
            main.findViewById<View>(item).performClick()
            Host.idle()
            // Page indexes follow the bar's fixed order with Me first, so Rotas is 1 and Employees
            // is 4, whatever the click order.
            assertEquals(listOf(R.id.me, R.id.rotas, R.id.activity, R.id.messages, R.id.employees).indexOf(item), pager.currentItem)
            assertEquals(title, main.supportActionBar?.title)
            assertEquals(item, Tabs.tabbar.selectedItemId)
        }
        // Clicking Messages again after the loop still lands on page 3 and sets Tabs.current.
        main.findViewById<View>(R.id.messages).performClick()
        assertEquals(3, pager.currentItem)
        assertEquals(Route.Messages, Tabs.current)
    }

    @Test
    fun storedTitlesReplaceTheDefaultsOnlyWhenAllFiveAreGiven() {
        Host.launch("acme")
        State.storage.edit().putString("tabs", JSONArray(listOf("A", "B", "C", "D")).toString()).commit()
        assertEquals(listOf("Me", "Rotas", "Activity", "Messages", "Employees"), Tabs.getTitles())
        State.storage.edit().putString("tabs", JSONArray(listOf("A", "B", "C", "D", "E", "F")).toString()).commit()
        assertEquals(listOf("A", "B", "C", "D", "E", "F"), Tabs.getTitles())
        // loadTitles puts the stored titles onto the bar's menu items, and the fifth one, E, goes
        // to Employees.
        Tabs.loadTitles()
        assertEquals("E", Tabs.tabbar.menu.findItem(R.id.employees).title)
    }
}
