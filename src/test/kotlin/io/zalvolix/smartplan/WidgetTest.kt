/*
 * Tests the small and wide home-screen widget providers through Robolectric's
 * ShadowAppWidgetManager. Both draw the stored widgetdata JSON, and the wide layout adds a
 * coworker grid fed by WidgetService.ItemFactory. The layout is picked from the reported width or
 * column span. An update made while an account is set fetches fresh data over HTTPS. Every test
 * starts with empty storage and no account, and the shift companion builds the JSON fixture that
 * ShiftInfoTest also uses.
 */
package io.zalvolix.smartplan

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import io.zalvolix.smartplan.widget.SmartplanWidget
import io.zalvolix.smartplan.widget.SmartplanWidgetWide
import io.zalvolix.smartplan.widget.WidgetService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Shadow of the manager, used to create widgets and to read the views they were last given.
     */
    private lateinit var widgets: ShadowAppWidgetManager

    @Before
    fun start() {
        State.storage.edit().clear().commit()
        State.account = null
        widgets = shadowOf(AppWidgetManager.getInstance(App.shared))
        // Recreating views on each update makes getViewFor reflect only the latest RemoteViews
        // applied.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        Host.widgetSlot()
    }

    /**
     * Reads each label in the layout, keyed by its resource entry name. A label that is present
     * but not visible maps to null, and one missing from the layout is left out.
     */
    private fun texts(widget: Int): Map<String, String?> {
        val view = widgets.getViewFor(widget)
        return listOf(R.id.widget_next_shift, R.id.widget_no_shift, R.id.widget_date, R.id.widget_time_start, R.id.widget_time_end,
            R.id.widget_pending, R.id.widget_pending_label, R.id.widget_working_with, R.id.widget_no_coworkers)
            .mapNotNull { id -> view.findViewById<TextView>(id)?.let { App.shared.resources.getResourceEntryName(id) to (if (it.visibility == View.VISIBLE) it.text.toString() else null) } }
            .toMap()
    }

    /**
     * Reports a minimum width of 300, which is above the 240 that the size test finds to be wide,
     * so the layout with the grid is used.
     */
    private fun wide(widget: Int) = AppWidgetManager.getInstance(App.shared).updateAppWidgetOptions(widget, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300) })

    @Test
    fun smallWidgetDrawsTheStoredShiftAndOpensIt() {
        // The stored data has no coworkers and two available shifts, and the small layout must
        // show them without a grid.
        State.storage.edit().putString("widgetdata", shift(coworkers = 0, available = 2)).commit()
        val id = widgets.createWidget(SmartplanWidget::class.java, R.layout.smartplan_widget)
        Host.idle()
        val shown = texts(id)
        assertEquals("Next shift", shown["widget_next_shift"])
        assertNull(shown["widget_no_shift"])
        assertEquals("Fri, Dec 18", shown["widget_date"])
        assertEquals("08:00", shown["widget_time_start"])
        assertEquals("16:00", shown["widget_time_end"])
        assertEquals("2", shown["widget_pending"])
        assertEquals("Available shifts", shown["widget_pending_label"])
        assertNull(widgets.getViewFor(id).findViewById<View>(R.id.grid))

        // Tapping the widget opens the shift's URL through ACTION_VIEW.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_small_container).performClick()
        shadowOf(App.shared).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://acme.main.example/shift/5/", it.dataString)
        }
    }

    @Test
    fun wideWidgetFillsTheCoworkerGridOrSaysNoCoworkers() {
        State.storage.edit().putString("widgetdata", shift(coworkers = 7, available = 0)).commit()
        val id = widgets.createWidget(SmartplanWidgetWide::class.java, R.layout.smartplan_wide_widget)
        wide(id)
        Host.idle()
        assertEquals("Working with", texts(id)["widget_working_with"])
        assertNull(texts(id)["widget_no_coworkers"])

        // the grid's adapter: the service's factory for the intent the widget hands on
        val factory = WidgetService.ItemFactory(App.shared, serviceIntent(7))
        // Seven coworkers give six grid cells: five people and a +2 cell.
        assertEquals(6, factory.count)
        val last = factory.getViewAt(5).apply(App.shared, null)
        assertEquals("+2", last.findViewById<TextView>(R.id.colleague_initials).text)

        State.storage.edit().putString("widgetdata", shift(coworkers = 0, available = 0)).commit()
        val alone = widgets.createWidget(SmartplanWidgetWide::class.java, R.layout.smartplan_wide_widget)
        wide(alone)
        // Calling onAppWidgetOptionsChanged directly redraws the widget from the new stored data.
        widgets.getAppWidgetProviderFor(alone).onAppWidgetOptionsChanged(App.shared, AppWidgetManager.getInstance(App.shared), alone, null)
        assertEquals("No coworkers", texts(alone)["widget_no_coworkers"])
        assertNull(texts(alone)["widget_working_with"])
    }

    @Test
    fun sizeFollowsTheWidthElseTheColumnSpan() {
        val manager = AppWidgetManager.getInstance(App.shared)
        // A reported minimum width is used first, and 240 is the narrowest wide width. Without a
        // width, a column span under either key decides, with 3 columns narrow and 4 wide.
        val layouts = listOf(Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 239) } to false,
            Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 240) } to true,
            Bundle().apply { putInt("widgetspanx", 3) } to false,
            Bundle().apply { putInt("semAppWidgetColumnSpan", 4) } to true)
        for ((options, wide) in layouts) {
            val id = widgets.createWidget(SmartplanWidget::class.java, R.layout.smartplan_widget)
            manager.updateAppWidgetOptions(id, options)
            assertEquals(wide, widgets.getViewFor(id).findViewById<View>(R.id.grid) != null)
        }
    }

    /**
     * Builds the intent the grid service would receive, carrying the parsed coworker list as a
     * Serializable extra.
     */
    private fun serviceIntent(count: Int): Intent {
        val info = io.zalvolix.smartplan.widget.ShiftInfo(org.json.JSONObject(shift(count, 0)))
        return Intent().putExtra("coworkers", info.coworkers as java.io.Serializable)
    }

    @Test
    fun updateFetchesTheAccountsWidgetDataAndRefreshReachesBothKinds() {
        val server = Host.httpsServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(shift(coworkers = 2, available = 1))
        }
        State.account = "acme.main.example"
        val small = widgets.createWidget(SmartplanWidget::class.java, R.layout.smartplan_widget)
        // The fetch completes asynchronously, so the test polls until data with one available
        // shift is drawn with the singular label.
        Host.await { texts(small)["widget_pending_label"] == "Available shift" }
        // The small widget also fetches from /widgets/wide.
        assertEquals("/widgets/wide", server.takeRequest().path)
        assertNotNull(State.storage.getString("widgetdata", null))

        val wideId = widgets.createWidget(SmartplanWidgetWide::class.java, R.layout.smartplan_wide_widget)
        wide(wideId)
        State.account = null
        State.storage.edit().putString("widgetdata", """{"potential_unassigned_shifts": 0, "pending_shiftswaps": 3}""").commit()
        // With no account, refreshWidget redraws both kinds from storage: no next shift, and the
        // pending swaps shown with the Pending label.
        Router.refreshWidget(false)
        Host.idle()
        for (id in listOf(small, wideId)) {
            assertEquals("No upcoming shifts", texts(id)["widget_no_shift"])
            assertEquals("3", texts(id)["widget_pending"])
            assertEquals("Pending", texts(id)["widget_pending_label"])
        }
        server.shutdown()
    }

    companion object {
        /**
         * Builds widgetdata JSON with the given counts. The next shift, its job and its URL are
         * fixed, pending_shiftswaps is null, and coworker i gets the initials Ai.
         */
        fun shift(coworkers: Int, available: Int) = """{"potential_unassigned_shifts": $available, "pending_shiftswaps": null,
            "next_shift": {"start_dt": {"iso_8601": "2026-12-18T08:00:00+01:00", "time": "08:00"}, "end_dt": {"time": "16:00"},
              "job_type": {"title": "Bar", "css_colour_code": "16711680"}, "url": "https://acme.main.example/shift/5/"},
            "overlapping_shifts_owners": [${(1..coworkers).joinToString { """{"first_name": "Ann$it", "initials": "A$it", "avatar": {"small": ""}}""" }}]}"""
    }
}
