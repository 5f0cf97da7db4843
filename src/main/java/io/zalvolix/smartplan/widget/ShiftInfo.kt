/*
 * Parses a JSON summary into counts of available unassigned shifts and pending swaps, plus the
 * next shift and its overlapping coworkers. All parsing happens in the JSON constructor, while the
 * no-argument constructor leaves 0, 0, null, null. The next shift's start date is turned into a
 * region-specific day label. Coworkers are read only when a next shift exists, and a long list is
 * shortened to five entries plus a "more" entry. Required fields that are missing throw
 * JSONException.
 */
package io.zalvolix.smartplan.widget

import io.zalvolix.smartplan.App
import io.zalvolix.smartplan.State
import io.zalvolix.smartplan.utils.localised
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class ShiftInfo() {
    var available: Int = 0
    var pending: Int = 0
    var nextShift: Shift? = null
    var coworkers: Array<HashMap<String, String>>? = null

    constructor(json: JSONObject) : this() {
        val availableStr = json.optString("potential_unassigned_shifts")
        val pendingStr = json.optString("pending_shiftswaps")
        val shiftJson = json.optJSONObject("next_shift")
        // A JSON null reads as the text "null" and maps to 0. A missing key reads as "", and toInt
        // then throws.
        available = if (availableStr == "null") 0 else availableStr.toInt()
        pending = if (pendingStr == "null") 0 else pendingStr.toInt()

        if (shiftJson != null) {
            val start = shiftJson.getJSONObject("start_dt")
            val end = shiftJson.getJSONObject("end_dt")
            val startTime = start.getString("iso_8601")
            val jobTitle = shiftJson.getJSONObject("job_type")

            // parse and format date
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val date = parser.parse(startTime)!!
            // The order is State.region, then State.language, then the device language.
            val region = State.region ?: (State.language ?: App.shared.resources.configuration.locale.language ?: "en")
            // Later matches override earlier ones. Each regex tests the end of the region, so
            // "en_GB" gets "EEE',' dd MMM" and "da" gets "EEE 'd.' d'/'M".
            var format = "EEE',' MMM dd"
            if (Regex("GB$").containsMatchIn(region)) format = "EEE',' dd MMM"
            if (Regex("de$").containsMatchIn(region)) format = "EEE',' dd'.' MMM"
            if (Regex("da$").containsMatchIn(region) || Regex("nb$").containsMatchIn(region) || Regex("sv$").containsMatchIn(region)) format = "EEE 'd.' d'/'M"
            // The whole region string is used as the locale language. Only exactly "GB" maps to
            // Locale.UK.
            val formatter = SimpleDateFormat(format, if (region == "GB") Locale.UK else Locale(region))
            var dayString = formatter.format(date)
            // Only the first ".", wherever it falls, is removed. It can come from an abbreviated
            // name or from a literal dot in the pattern.
            if (Regex("da$").containsMatchIn(region) || Regex("de$").containsMatchIn(region) || Regex("nb$").containsMatchIn(region) || Regex("en$").containsMatchIn(region) || Regex("GB$").containsMatchIn(region)) dayString = dayString.replaceFirst(".", "")
            dayString = dayString.capitalize()

            nextShift = Shift(
                dayString,
                start.getString("time"),
                end.getString("time"),
                Job(jobTitle.getString("title"), jobTitle.getString("css_colour_code").toInt()),
                shiftJson.getString("url")
            )

            var arr = emptyArray<HashMap<String, String>>()
            val overlapJson = json.optJSONArray("overlapping_shifts_owners")
            if (overlapJson != null) {
                for (i in 0 until overlapJson.length()) {
                    val user = overlapJson.getJSONObject(i)
                    val name: String = user.getString("first_name")
                    val initials: String = user.getString("initials")
                    val avatar: JSONObject? = user.optJSONObject("avatar")
                    // The avatar is empty when it is absent or has no "small" value.
                    val enc = avatar?.optString("small") ?: ""
                    arr += hashMapOf<String, String>("name" to name, "initials" to initials, "avatar" to enc)
                }
            }
            if (arr.isNotEmpty()) {
                // The list is cut only when more > 1. Six entries are all kept, while eight become
                // five plus an entry with initials "+3".
                val more: Int = arr.size - 5
                if (more > 1) {
                    arr = arr.take(5).toTypedArray() + hashMapOf<String, String>("name" to "more".localised(), "initials" to "+$more", "avatar" to "")
                }
                // When no coworkers are found, coworkers stays null, not an empty array.
                coworkers = arr
            }
        } else {
            nextShift = null
        }
    }
}
