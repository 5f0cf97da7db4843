/*
 * Tests ShiftInfo, which turns widget JSON into the next shift, the available and pending counts,
 * and a coworker list, using the shift fixture from WidgetTest. The day helper sets State.region
 * and State.language before parsing, because the day text is formatted from those two values.
 */
package io.zalvolix.smartplan

import io.zalvolix.smartplan.widget.ShiftInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShiftInfoTest {
    private fun day(region: String?, language: String?): String {
        State.region = region
        State.language = language
        return ShiftInfo(JSONObject(WidgetTest.shift(0, 0))).nextShift!!.day
    }

    @Test
    fun dayIsFormattedPerRegion() {
        // A null region follows the language's default order, while GB puts the day before the
        // month.
        assertEquals("Fri, Dec 18", day(null, "en"))
        assertEquals("Fri, 18 Dec", day("GB", "en"))
        assertEquals("Fr, 18. Dez.", day(null, "de"))
        assertEquals("Fre d. 18/12", day(null, "da"))
    }

    @Test
    fun countsShiftAndCoworkers() {
        State.language = "en"
        val info = ShiftInfo(JSONObject(WidgetTest.shift(6, 3)))
        assertEquals(3, info.available)
        assertEquals(0, info.pending)
        assertEquals("Bar", info.nextShift!!.job.title)
        // The job colour is parsed from the css_colour_code string into an Int.
        assertEquals(16711680, info.nextShift!!.job.color)
        assertEquals(6, info.coworkers!!.size)
        // More than six coworkers are cut to five, and a sixth entry named more holds +N for the
        // rest. Eight coworkers give A1 to A5 and +3.
        val many = ShiftInfo(JSONObject(WidgetTest.shift(8, 0))).coworkers!!
        assertEquals(listOf("A1", "A2", "A3", "A4", "A5", "+3"), many.map { it["initials"] })
        assertEquals("more", many.last()["name"])

        // Without a next_shift there is no next shift, and coworkers are then null even though
        // owners are listed.
        val none = ShiftInfo(JSONObject("""{"potential_unassigned_shifts": null, "pending_shiftswaps": 2, "overlapping_shifts_owners": [{"first_name": "A", "initials": "A"}]}"""))
        assertNull(none.nextShift)
        assertNull(none.coworkers)
        assertEquals(2, none.pending)
    }
}
